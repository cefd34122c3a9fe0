// Stand-in for Superb Warfare's gun AttachmentType.
package com.atsuishio.superbwarfare.data.gun.value;

public enum AttachmentType {
    SCOPE, MAGAZINE, BARREL, STOCK, GRIP
}
