// Stand-in for Superb Warfare's OBBEntity: an entity whose hit shape is a list of oriented boxes.
package com.atsuishio.superbwarfare.entity;

import com.atsuishio.superbwarfare.tools.OBB;

import java.util.List;

public interface OBBEntity {
    List<OBB> getOBBs();

    default boolean enableAABB() {
        return getOBBs().isEmpty();
    }
}
