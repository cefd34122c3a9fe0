// Stand-in for NeoForge's IAttachmentHolder: objects carrying data attachments, created on first access.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return type.get().getOrCreate(this);
    }
}
