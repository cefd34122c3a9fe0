// Stand-in for Minecraft's CollectFields: keeps only the selected fields of a read tag, at their paths.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/**
 * Copies the selected fields out of a whole root tag given to visitRoot, whereas Minecraft's
 * CollectFields picks them out through streaming read callbacks and skips the rest.
 */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
    }

    @Override
    public void visitRoot(Tag root) {
        if (!(root instanceof CompoundTag source)) {
            result = root == null ? null : root.copy();
            return;
        }
        CompoundTag out = new CompoundTag();
        for (FieldSelector selector : selectors) {
            CompoundTag from = source;
            CompoundTag to = out;
            boolean found = true;
            for (String part : selector.path()) {
                if (!(from.get(part) instanceof CompoundTag next)) {
                    found = false;
                    break;
                }
                from = next;
                CompoundTag child = to.get(part) instanceof CompoundTag existing ? existing : new CompoundTag();
                to.put(part, child);
                to = child;
            }
            Tag field = found ? from.get(selector.name()) : null;
            if (field != null && field.getId() == selector.type().id()) {
                to.put(selector.name(), field.copy());
            }
        }
        result = out;
    }

    public Tag getResult() {
        return result;
    }
}
