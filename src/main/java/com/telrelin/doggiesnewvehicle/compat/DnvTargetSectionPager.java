/*
 * Walks the entity sections around a box in bounded, resumable steps, reading a sorted set of
 * packed section keys one window per X section coordinate. Each call to step does at most 64 key
 * lookups and at most 64 entity visits. All progress (the window, the next key, the current
 * section and the entity offset within it) stays in the instance, so repeated calls continue where
 * the last one stopped until Step.complete is true. Keys are found by tailSet searches and
 * filtered by Y, and their entities are fetched through SectionReader and handed to the visitor.
 */
package com.telrelin.doggiesnewvehicle.compat;

import it.unimi.dsi.fastutil.longs.LongBidirectionalIterator;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;

final class DnvTargetSectionPager<T> {
    static final int MAX_SECTION_LOOKUPS_PER_STEP = 64;
    static final int MAX_ENTITY_VISITS_PER_STEP = 64;

    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;
    private final int minZ;
    private final int maxZ;
    private final boolean splitZWindow;
    private int windowX;
    private int windowPart;
    private boolean windowReady;
    private long windowEnd;
    private long nextKey;
    private boolean hasCurrentSection;
    private long currentSection;
    private int entityOffset;
    private boolean complete;

    DnvTargetSectionPager(AABB bounds) {
        // The box is padded by 2 blocks in X and Z and by 4 blocks below, with none above. For
        // example, minX 30.5 becomes 28.5, which is section 1.
        this.minX = SectionPos.posToSectionCoord(bounds.minX - 2.0D);
        this.maxX = SectionPos.posToSectionCoord(bounds.maxX + 2.0D);
        this.minY = SectionPos.posToSectionCoord(bounds.minY - 4.0D);
        this.maxY = SectionPos.posToSectionCoord(bounds.maxY);
        this.minZ = SectionPos.posToSectionCoord(bounds.minZ - 2.0D);
        this.maxZ = SectionPos.posToSectionCoord(bounds.maxZ + 2.0D);
        this.splitZWindow = this.minZ < 0 && this.maxZ >= 0;
        this.windowX = this.minX;
    }

    Step step(
            LongSortedSet sectionKeys,
            SectionReader<T> reader,
            Consumer<T> visit
    ) {
        if (this.complete) {
            return new Step(0, 0, true);
        }
        int lookups = 0;
        int visits = 0;
        while (lookups < MAX_SECTION_LOOKUPS_PER_STEP && visits < MAX_ENTITY_VISITS_PER_STEP) {
            if (!this.hasCurrentSection) {
                if (!this.windowReady && !prepareWindow()) {
                    break;
                }
                if (this.nextKey > this.windowEnd) {
                    advanceWindow();
                    continue;
                }
                ++lookups;
                // tailSet gives the first key at or after nextKey in set order, and that key may
                // lie beyond this window or not exist.
                LongBidirectionalIterator keys = sectionKeys.tailSet(this.nextKey).iterator();
                if (!keys.hasNext()) {
                    advanceWindow();
                    continue;
                }
                long found = keys.nextLong();
                if (found > this.windowEnd) {
                    advanceWindow();
                    continue;
                }
                this.currentSection = found;
                this.hasCurrentSection = true;
                this.entityOffset = 0;
            } else if (lookups == 0) {
                ++lookups;
            }

            // Keys outside the Y range, and sections whose reader returns null or an empty list,
            // are passed over without any visit.
            List<T> entities = withinYBounds(this.currentSection)
                    ? reader.entities(this.currentSection)
                    : null;
            if (entities == null || entities.isEmpty()) {
                finishSection();
                continue;
            }

            // The visit budget can stop partway through a section; entityOffset then lets the next
            // step resume at the same entity.
            while (this.entityOffset < entities.size() && visits < MAX_ENTITY_VISITS_PER_STEP) {
                visit.accept(entities.get(this.entityOffset++));
                ++visits;
            }
            if (this.entityOffset >= entities.size()) {
                finishSection();
            }
        }
        return new Step(lookups, visits, this.complete);
    }

    private boolean prepareWindow() {
        // Going past maxX marks the walk complete, so every later step returns zero counts.
        if (this.windowX > this.maxX) {
            this.complete = true;
            return false;
        }
        // Negative Z sorts after non-negative Z in packed section keys, so a range crossing zero is read in two parts.
        int fromZ = this.splitZWindow && this.windowPart == 0 ? 0 : this.minZ;
        int toZ = this.splitZWindow && this.windowPart == 0
                ? this.maxZ
                : this.splitZWindow ? -1 : this.maxZ;
        this.nextKey = SectionPos.asLong(this.windowX, 0, fromZ);
        // The low bits hold Y; filling them makes the window end cover every Y of the last Z column.
        this.windowEnd = SectionPos.asLong(this.windowX, 0, toZ)
                | 0xFFFFFL;
        this.windowReady = true;
        return true;
    }

    private void advanceWindow() {
        this.windowReady = false;
        // For a split range, the non-negative part (Z 0 to maxZ) is read first, then minZ to -1,
        // before the walk moves to the next X.
        if (this.splitZWindow && this.windowPart == 0) {
            this.windowPart = 1;
        } else {
            this.windowPart = 0;
            ++this.windowX;
        }
    }

    /**
     * A section at or past windowEnd closes the window. Otherwise the search resumes at the next
     * key, where a carry out of the Y bits moves on to the next Z column.
     */
    private void finishSection() {
        this.hasCurrentSection = false;
        if (this.currentSection >= this.windowEnd) {
            advanceWindow();
        } else {
            this.nextKey = this.currentSection + 1L;
        }
    }

    private boolean withinYBounds(long key) {
        int y = SectionPos.y(key);
        return y >= this.minY && y <= this.maxY;
    }

    interface SectionReader<T> {
        /**
         * May return null, which step treats like an empty list.
         */
        @Nullable List<T> entities(long sectionKey);
    }

    /**
     * Lookups and visits used in one step, and whether the walk has finished.
     */
    record Step(int sectionLookups, int entityVisits, boolean complete) {
    }
}
