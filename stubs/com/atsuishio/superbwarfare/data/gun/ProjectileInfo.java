// Stand-in for Superb Warfare's ProjectileInfo: the entity type id a gun fires.
package com.atsuishio.superbwarfare.data.gun;

public class ProjectileInfo {
    private final String itemId;

    public ProjectileInfo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
