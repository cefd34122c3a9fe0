/*
 * Keeps a player seated at this menu's station facing it and in first person, and restores the
 * earlier perspective on close. Body, world and perspective are captured at construction, and
 * update does nothing once closed, once the player or level changes, or while not seated here.
 */
package com.telrelin.doggiesnewvehicle.client;

import java.util.Objects;
import java.util.UUID;

final class DnvRemoteWeaponSeatedViewState<E, P> {
    interface Viewport<E, P> {
        E body();
        Object world();
        E camera();
        P perspective();
        P firstPerson();
        void perspective(P value);
        boolean seatedAt(UUID menu);
        void faceStation();
    }

    private final Viewport<E, P> viewport;
    private final UUID menu;
    private final E body;
    private final Object world;
    private final P originalPerspective;
    private boolean managed;
    private boolean closed;

    DnvRemoteWeaponSeatedViewState(Viewport<E, P> viewport, UUID menu) {
        this.viewport = viewport;
        this.menu = menu;
        this.body = viewport.body();
        this.world = viewport.world();
        this.originalPerspective = viewport.perspective();
    }

    void update(boolean remoteCamera) {
        if (closed || body == null || body != viewport.body() || world != viewport.world()
                || !viewport.seatedAt(menu)) {
            return;
        }
        viewport.faceStation();
        // Forces first person only when the remote camera is off and the camera entity is the
        // player.
        if (!remoteCamera && viewport.camera() == body) {
            viewport.perspective(viewport.firstPerson());
            managed = true;
        }
    }

    /**
     * Restores the saved perspective only if update forced first person, first person is still
     * set, and the camera is back on the player or the level is gone. The closed flag makes repeat
     * calls do nothing.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (managed && Objects.equals(viewport.perspective(), viewport.firstPerson())
                && (viewport.world() == null || viewport.camera() == body || viewport.camera() == viewport.body())) {
            viewport.perspective(originalPerspective);
        }
    }
}
