/*
 * Shows a client-side control panel for a CubeVehicle, with one of three layouts picked by the
 * player's seat: a small pilot panel on a non-carrier vehicle, a bridge panel (carrier seat 0)
 * with a map tab and a deck tab, and an aviation panel (carrier seat 1) for picking a storage
 * cell. Every button becomes a "carriercube ..." chat command, and none of them changes the
 * vehicle directly. All displayed state is read from the vehicle's bridgeView() tag, and refresh()
 * rebuilds button labels, activity and tooltips from it on every tick. The map tab also drives the
 * shared TacticalMapCache each tick and asks the server for a map view, while the mouse handlers
 * pan, zoom and pick markers or coordinates. init() rebuilds every widget, so fields such as
 * deckTab, scale and the typed coordinates survive a tab switch or a resize.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.client.map.TacticalMapCache;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CubeStationScreen extends Screen {
    /**
     * Texture that drawAviation samples for the aircraft preview box.
     */
    private static final ResourceLocation PREVIEW =
            ResourceLocation.fromNamespaceAndPath("dnvcarriercube", "textures/gui/shanyue_aircraft.png");
    private static final int PANEL = 0xFFC6C6C6;
    private static final int INK = 0xFF323633;
    private static final int LIGHT = 0xFFF3F2E9;

    private final CubeVehicle vehicle;
    private final int seat;
    private final boolean bridge;
    private final boolean pilot;
    /**
     * One stack per storage cell, shown when that cell's stock bit is set; filled only on carrier
     * screens, with all three entries sharing one stack.
     */
    private final ItemStack[] icons = new ItemStack[3];
    /**
     * Panel bounds (x, y, w, h) and the column divider split are recomputed in init() from the
     * current screen size.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int split;
    /**
     * Aviation cell index 0–2, set by clicks in mouseClicked and used as a bit index into the
     * "boardable" and "eligible" masks.
     */
    private int selected;
    private EditBox coordX;
    private EditBox coordZ;
    private Button board;
    private Button lower;
    private Button navigate;
    private Button scan;
    private Button launch;
    private Button lock;
    /**
     * Map zoom in screen pixels per block, changed by mouseScrolled and kept between 0.15 and 2.0.
     */
    private double scale = 0.38D;
    /**
     * mapDragging is set by a left press over the map, and dragged turns true on the first motion,
     * so a release without motion counts as a click on the map.
     */
    private boolean mapDragging;
    private boolean dragged;
    private boolean deckTab;
    private boolean filterOpen;
    /**
     * While true, the map centre tracks the vehicle; dragging or centring on a chosen radar hit
     * clears it, and the compass corner sets it again.
     */
    private boolean follow = true;
    private double centerX;
    private double centerZ;
    /**
     * First visible row of the three-row radar list; filterTop is the first visible entry of the
     * filter dropdown, whose entry 0 is "all".
     */
    private int listTop;
    private int filterTop;
    /**
     * Packed BlockPos of the highlighted radar hit; Long.MIN_VALUE means none, and any edit of a
     * coordinate box resets it.
     */
    private long chosen = Long.MIN_VALUE;
    private final Button[] disband = new Button[2];
    /**
     * Flight that has had one disband click and waits for a second click to confirm.
     */
    private UUID confirmFlight;
    /**
     * Integer.MIN_VALUE marks that no map_view request has gone out yet, which lets the next tick
     * send one without waiting for the five-tick throttle.
     */
    private int viewX = Integer.MIN_VALUE;
    private int viewZ;
    private int viewRadius;
    private Button filter;
    private Button sort;
    private Button prev;
    private Button next;
    private Button warp;
    private Button auto;
    private Button waypoint;
    /**
     * Height of the chosen hit, shown in the destination line; null when the coordinates were
     * typed, came from a plain map click, or belong to a slime chunk hit.
     */
    private Integer selectedHeight;
    /**
     * Cached filter types, read again only at construction and when the filter button is pressed,
     * so the dropdown's entries stay put while it is open.
     */
    private List<String> radarTypes;

    /**
     * Opens the screen only for seats 0 and 1 of a carrier or seat 0 of any other vehicle; any
     * other seat index leaves the current screen as it is.
     */
    static void open(Minecraft mc, CubeVehicle vehicle) {
        if (mc.player == null) {
            return;
        }
        int seat = vehicle.getSeatIndex(mc.player);
        if (seat >= 0 && seat < (vehicle.carrier() ? 2 : 1)) {
            mc.setScreen(new CubeStationScreen(vehicle, seat));
        }
    }

    private static Component label(String name) {
        return Component.translatable("screen.dnvcarriercube." + name);
    }

    /**
     * The title key follows the seat: carrier seat 0 gives "bridge", carrier seat 1 gives
     * "aviation", and any other vehicle gives "pilot". When bridge and pilot are both false, the
     * screen is the aviation layout.
     */
    private CubeStationScreen(CubeVehicle vehicle, int seat) {
        super(label(vehicle.carrier() ? seat == 0 ? "bridge" : "aviation" : "pilot"));
        this.vehicle = vehicle;
        this.seat = seat;
        bridge = vehicle.carrier() && seat == 0;
        pilot = !vehicle.carrier();
        radarTypes = bridge ? readTypes() : List.of();
        if (!pilot) {
            icons[0] = ContainerBlockItem.createInstance(CubePrototype.AIRCRAFT.get());
            icons[1] = icons[0];
            icons[2] = icons[0];
        }
    }

    @Override
    protected void init() {
        // init() runs again from tab() and on resize, so the old widgets are cleared first;
        // without this the buttons would pile up.
        clearWidgets();
        // Width is capped at 420 with a 4 px margin on each side, and the pilot panel has a fixed
        // height of 86.
        w = Math.min(width - 8, 420);
        h = pilot ? 86 : Math.min(height - 8, 226);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The map tab gives the left half to the map, while the deck tab and aviation use the left
        // third; for example, with x=10 and w=420, split is 220 on the map tab and 150 otherwise.
        split = bridge && !deckTab ? x + w / 2 : x + w / 3;
        if (pilot) {
            // The action is chosen from state at click time: on deck it sends return_key,
            // otherwise capture when linked and join_carrier when not. refresh() sets the label on
            // its own.
            board = button("exit", x + w / 2 - 123, y + 47, 120, () -> {
                CompoundTag state = vehicle.bridgeView();
                if (vehicle.onDeck()) {
                    command("return_key");
                } else {
                    command(state.getBoolean("linked") ? "capture" : "join_carrier");
                }
            });
            launch = button("launch", x + w / 2 + 3, y + 47, 120, () -> command("pilot_launch"));
        } else if (bridge) {
            button("mapTab", x + w - 145, y + 3, 65, () -> tab(false));
            button("deckTab", x + w - 78, y + 3, 70, () -> tab(true));
            // Right control column: avail is its width, and half is the width of each of two
            // side-by-side buttons with a 3 px gap; for example, avail=196 gives half=96.
            int start = split + 8;
            int avail = x + w - 8 - start;
            int half = (avail - 3) / 2;
            if (deckTab) {
                for (int i = 0; i < 2; i++) {
                    int slot = i;
                    // Two-step disband: the first click stores the slot's flight in confirmFlight,
                    // and a second click on the same flight sends disband and clears it. Clicking
                    // the other slot moves the confirmation there, and an empty slot does nothing.
                    disband[i] = button("disband", x + w - 88, y + 38 + 47 * i, 77, () -> {
                        CompoundTag info = vehicle.bridgeView().getCompound("deck");
                        if (!info.hasUUID("flight" + slot)) return;
                        UUID id = info.getUUID("flight" + slot);
                        if (id.equals(confirmFlight)) {
                            command("disband " + id); confirmFlight = null;
                        } else confirmFlight = id;
                    });
                }
                button("manage", x + 8, y + 92, split - x - 12, () -> command("storage"));
                lock = button("lock", x + 8, y + 115, split - x - 12, () -> command("toggle_hover"));
                button("station", x + 8, y + 138, split - x - 12, () -> command("flight_station"));
                // Toggles from the current "auto" flag, so the command always flips the present
                // mode.
                auto = button("manual", start, y + h - 72, avail, () -> command(vehicle.bridgeView().getBoolean("auto") ? "auto_off" : "auto_on"));
                // During the COUNTDOWN or LAUNCH phase the launch button sends abort instead.
                launch = button("launch", start, y + h - 50, half, () -> command(interruptible(vehicle.bridgeView()) ? "abort" : "launch"));
                lower = button("stow", start + half + 3, y + h - 50, half, () -> command("lower_aircraft"));
            } else {
                // Reloads the type list, toggles the dropdown and scrolls it back to the top.
                filter = button("targets", start, y + 26, avail, () -> {
                    radarTypes = readTypes();
                    filterOpen = !filterOpen;
                    filterTop = 0;
                });
                // Flips grouping, keeps the current filter and starts again at offset 0.
                sort = button("distance", start, y + 46, half, () ->
                        page(filterId(), !grouped(), 0));
                scan = button("scan", start + half + 3, y + 46, half, () -> command("scan"));
                // Pages move by 24 rows, and page() raises a negative offset to 0.
                prev = button("previous", start, y + 122, half, () ->
                        page(filterId(), grouped(), offset() - 24));
                next = button("next", start + half + 3, y + 122, half, () ->
                        page(filterId(), grouped(), offset() + 24));
                // Seeds the boxes from the saved waypoint, or from the vehicle's block when there
                // is none; coordinate() prefers a previous box's text, so a tab switch keeps what
                // was typed.
                BlockPos saved = vehicle.bridgeView().contains("waypoint") ?
                        BlockPos.of(vehicle.bridgeView().getLong("waypoint")) : vehicle.blockPosition();
                coordX = coordinate(start + 8, y + 146, half - 8, coordX, saved.getX());
                coordZ = coordinate(start + half + 11, y + 146, half - 8, coordZ, saved.getZ());
                // Sends only when both boxes parse and stay within ±30,000,000.
                waypoint = button("setWaypoint", start, y + 163, avail, () -> {
                    if (validCoordinates()) command("waypoint " + coordinateArguments());
                });
                navigate = button("navigate", x + w - 161, y + h - 24, 79, () -> navigate(false));
                warp = button("warp", x + w - 80, y + h - 24, 72, () -> navigate(true));
            }
        } else {
            int start = split + 7;
            int half = (x + w - 8 - start) / 2;
            // Cells are sent 1-based, so selected=2 sends "board 3".
            board = button("board", start, y + h - 49, half - 2, () -> command("board " + (selected + 1)));
            lower = button("request", start + half, y + h - 49, half, () -> command("request_stow"));
        }
        // Sets labels and activity at once, so the first frame is right before any tick runs.
        refresh();
    }

    /**
     * Every button is 18 px high, labelled from the screen's translation keys, and added as a
     * renderable widget of this screen.
     */
    private Button button(String key, int left, int top, int width, Runnable action) {
        return addRenderableWidget(Button.builder(label(key), b -> action.run()).bounds(left, top, width, 18).build());
    }

    private EditBox coordinate(int left, int top, int width, EditBox previous, int initial) {
        EditBox input = new EditBox(font, left, top, width, 15, label("coordinates"));
        // Nine characters fit "-30000000". The filter allows only an optional leading minus and
        // digits, so "" or "-" can still be typed and simply fail validCoordinates.
        input.setMaxLength(9);
        input.setFilter(value -> value.matches("-?[0-9]*"));
        input.setValue(previous != null ? previous.getValue() : Integer.toString(initial));
        // setValue also fires this responder, so any change drops the chosen hit and its height,
        // and the highlight and destination line no longer claim to match the boxes.
        input.setResponder(value -> {
            chosen = Long.MIN_VALUE;
            selectedHeight = null;
        });
        return addRenderableWidget(input);
    }

    /**
     * Returns false for empty text, a lone minus, or a value beyond ±30,000,000; for example,
     * "999999999" parses but fails the range check.
     */
    private boolean validCoordinates() {
        try {
            return Math.abs((long) Integer.parseInt(coordX.getValue())) <= 30_000_000L
                    && Math.abs((long) Integer.parseInt(coordZ.getValue())) <= 30_000_000L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Sends only while the player still rides this vehicle in the seat the screen was opened for,
     * so a click after a seat change goes nowhere.
     */
    private void command(String action) {
        if (minecraft.player != null && minecraft.player.getVehicle() == vehicle
                && vehicle.getSeatIndex(minecraft.player) == seat) {
            minecraft.player.connection.sendCommand("carriercube " + action);
        }
    }

    /**
     * The server's current radar page, with rows, filter, group, offset and total; a missing tag
     * reads as an empty filter, false and 0.
     */
    private CompoundTag results() {
        return vehicle.bridgeView().getCompound("radarPage");
    }

    private ListTag rows() {
        return results().getList("rows", Tag.TAG_COMPOUND);
    }

    private String filterId() {
        return results().getString("filter");
    }

    private boolean grouped() {
        return results().getBoolean("group");
    }

    private int offset() {
        return results().getInt("offset");
    }

    /**
     * Resets list scroll and closes the dropdown, and sends an empty filter as "*"; for example,
     * page("", true, -24) sends "radar_page true 0 *".
     */
    private void page(String id, boolean grouped, int offset) {
        listTop = 0;
        filterOpen = false;
        command("radar_page " + grouped + " " + Math.max(0, offset) + " " + (id.isEmpty() ? "*" : id));
    }

    /**
     * Clearing viewX forces a fresh map_view on return to the map tab, and init() rebuilds the
     * layout for the chosen tab.
     */
    private void tab(boolean deck) {
        deckTab = deck;
        filterOpen = false;
        confirmFlight = null;
        viewX = Integer.MIN_VALUE; init();
    }

    /**
     * While cruising, either button only stops the cruise; refresh() disables navigate during a
     * warp and warp during a plain cruise, so each button cancels only its own mode.
     */
    private void navigate(boolean jump) {
        if (vehicle.bridgeView().getBoolean("cruise")) {
            command("stop_cruise"); return;
        }
        if (validCoordinates()) command((jump ? "warp " : "cruise ") + coordinateArguments());
    }

    private boolean interruptible(CompoundTag state) {
        String phase = state.getString("phase");
        return phase.equals("COUNTDOWN") || phase.equals("LAUNCH");
    }

    private boolean freeFlight(CompoundTag state) {
        return Set.of("CRUISE", "STATION_KEEP").contains(state.getString("phase"));
    }

    /**
     * Updates each layout's widgets from the latest bridgeView() state; called from init() and
     * every tick.
     */
    private void refresh() {
        CompoundTag state = vehicle.bridgeView();
        if (pilot) {
            int sec = state.getInt("countdown");
            // cancel is true during a countdown or while rolling, and then the board button acts
            // as an abort.
            boolean cancel = sec > 0 || state.getBoolean("rolling");
            // Board is usable when off deck, in guidance phase 1, while a launch can be cancelled,
            // or when parked with room in the cabin.
            board.active = !vehicle.onDeck() || state.getInt("guidance") == 1 || cancel
                    || state.getBoolean("parked") && !state.getBoolean("cabinFull");
            board.setMessage(label(state.getInt("guidance") == 1 ? "abortGuide" : cancel ? "abortLaunch" :
                    vehicle.onDeck() ? "exit" : state.getBoolean("linked") ? "capture" : "connect"));
            launch.visible = vehicle.onDeck();
            launch.active = state.getBoolean("parked") && state.getBoolean("soloReady") && !cancel;
        } else if (!bridge) {
            // "boardable" holds one bit per cell; for example, 5 (binary 101) allows cells 0 and
            // 2, so with selected=1 the button is disabled.
            board.active = state.getBoolean("board") && (state.getInt("boardable") & 1 << selected) != 0;
            boolean solo = state.getBoolean("helmVacant");
            // With the helm vacant the button stows directly; otherwise it sends one request and
            // stays disabled once "requested" is set.
            lower.active = state.getBoolean("lower") && (solo || !state.getBoolean("requested"));
            lower.setMessage(label(solo ? "stow" : state.getBoolean("requested") ? "requested" : "request"));
            board.setTooltip(board.active ? null : Tooltip.create(label(freeFlight(state) ? "awaitDeck" : "boardHint")));
        } else if (deckTab) {
            CompoundTag info = state.getCompound("deck");
            for (int i = 0; i < 2; i++) {
                disband[i].visible = info.hasUUID("flight" + i);
                disband[i].setMessage(label(disband[i].visible && info.getUUID("flight" + i).equals(confirmFlight)
                        ? "confirmDisband" : "disband"));
            }
            auto.setMessage(label(state.getBoolean("auto") ? "automatic" : "manual"));
            lower.active = state.getBoolean("lower");
            launch.active = state.getBoolean("launch") || interruptible(state);
            launch.setMessage(label(interruptible(state) ? "abortLaunch" : "launch"));
            // Lock needs no cruise and either a free-flight phase or the server's "unlock" flag;
            // it reads "lock" in free flight and "unlock" otherwise.
            lock.active = !state.getBoolean("cruise") && (freeFlight(state) || state.getBoolean("unlock"));
            lock.setMessage(label(freeFlight(state) ? "lock" : "unlock"));
            if (lock.active) lock.setTooltip(null); else {
                // The tooltip explains the disabled lock: navigation while cruising, otherwise a
                // reason mapped from the phase.
                String reason = state.getBoolean("cruise") ? "navigation" : switch (state.getString("phase")) {
                    case "ALIGNING" -> "aligning";
                    case "READY" -> "occupied";
                    default -> "operation";
                };
                lock.setTooltip(Tooltip.create(Component.translatable("message.dnvcarriercube.deck." + reason)));
            }
            lower.setTooltip(lower.active ? null : Tooltip.create(label("stowHint")));
            launch.setTooltip(launch.active ? null : Tooltip.create(label("launchHint")));
        } else {
            boolean active = state.getBoolean("cruise");
            // A warp counts as a cruise with the warp flag set.
            boolean jumping = active && state.getBoolean("warp");
            navigate.setMessage(label(active && !jumping ? "cancel" : "navigate"));
            // Navigate can cancel a plain cruise or start one with valid coordinates, and is off
            // during a warp; warp is the mirror case.
            navigate.active = !jumping && (active || validCoordinates());
            warp.setMessage(label(jumping ? "cancelWarp" : "warp"));
            warp.active = jumping || !active && validCoordinates();
            waypoint.active = validCoordinates();
            // Scan waits both for the running scan to end and for game time to reach
            // radarAvailable.
            scan.active = !state.getBoolean("scanning") && vehicle.level().getGameTime() >= state.getLong("radarAvailable");
            if (state.getBoolean("scanning")) {
                int done = state.getInt("scanProgress");
                int total = state.getInt("scanTotal");
                // Percent is capped at 99, so it never shows 100% while still scanning; for
                // example, done=45 and total=60 gives "75%", and total 0 shows the raw count.
                String progress = total > 0 ? Math.min(99L, 100L * done / total) + "%" : Integer.toString(done);
                scan.setMessage(Component.literal(label("scanning").getString() + " " + progress));
            } else scan.setMessage(label("scan"));
            sort.setMessage(label(grouped() ? "typeSort" : "distance"));
            filter.setMessage(filterId().isEmpty() ? label("all") : CubeRadarIcons.name(filterId()));
            int total = results().getInt("total");
            prev.active = offset() > 0;
            // Page label example: total=50 and offset=24 give "‹ 2 / 3", and next stays on because
            // 48 < 50; total 0 shows "0 / 0".
            next.active = offset() + 24 < total;
            prev.setMessage(Component.literal("‹ " + (total == 0 ? 0 : offset() / 24 + 1)
                    + " / " + ((total + 24 - 1) / 24)));
            next.setTooltip(Tooltip.create(Component.translatable("screen.dnvcarriercube.total", total)));
        }
    }

    @Override
    public void tick() {
        // Closes as soon as the player, the vehicle or the seat no longer match the screen.
        if (minecraft.player == null || !vehicle.isAlive() || minecraft.player.getVehicle() != vehicle
                || vehicle.getSeatIndex(minecraft.player) != seat) {
            onClose(); return;
        }
        if (bridge && !deckTab) {
            if (follow) { centerX = vehicle.getX(); centerZ = vehicle.getZ(); }
            // Blocks needed to cover the larger of half the panel width or the panel height at
            // this scale, plus 64, capped at 1024; w=420, h=226 and scale 0.38 give 298+64=362.
            int radius = Math.min(1024, 64 + (int) Math.ceil(Math.max(w / 2, h) / (2.0D * scale)));
            // Snapping to a 64-block grid keeps small pans from resending; for example, centerX 95
            // rounds 1.48 to 1, giving 64.
            int vx = (int) Math.round(centerX / 64.0D) * 64;
            int vz = (int) Math.round(centerZ / 64.0D) * 64;
            // Sends on the first tick, and otherwise only on every fifth game tick when the
            // snapped view or radius has changed.
            if ((viewX == Integer.MIN_VALUE || vehicle.level().getGameTime() % 5L == 0L)
                    && (vx != viewX || vz != viewZ || radius != viewRadius)) {
                viewX = vx; viewZ = vz; viewRadius = radius;
                command("map_view " + vx + " " + vz + " " + radius);
            }
            // The cache is processed around the map centre for pending chunks and around the
            // vehicle for updates and rescans, then uploads and disk flushes, in this order on
            // each map-tab tick.
            TacticalMapCache cache = TacticalMapCache.INSTANCE;
            cache.processPendingChunks(centerX, centerZ, 512);
            cache.processChunkUpdates(vehicle.level(), vehicle.getX(), vehicle.getZ());
            cache.periodicRescan(vehicle.level(), vehicle.getX(), vehicle.getZ());
            cache.uploadDirtyTextures();
            cache.flushPendingDiskWritesIfNeeded();
        }
        // Runs for every layout, so labels follow state changes while the screen stays open.
        refresh();
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running behind it.
        return false;
    }

    /**
     * Fills the whole box with the first edge colour, then the box shifted by one pixel with the
     * second, then the interior. The top and left edges keep the first colour and the bottom and
     * right the second, and inset swaps them to look sunken.
     */
    private static void bevel(GuiGraphics g, int x, int y, int w, int h, int fill, boolean inset) {
        g.fill(x, y, x + w, y + h, inset ? 0xFF5F625E : LIGHT);
        g.fill(x + 1, y + 1, x + w, y + h, inset ? LIGHT : 0xFF555955);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        bevel(g, x, y, w, h, PANEL, false);
        g.drawString(font, title, x + 9, y + 8, INK, false);
        g.fill(x + 7, y + 22, x + w - 7, y + 23, 0xFF999D99);
        if (pilot) {
            // Pilot status: approach or independent when off deck; on deck, cabinFull when parked
            // and full, otherwise secured or wait depending on whether the board button is active.
            g.drawCenteredString(font, label(!vehicle.onDeck() ? vehicle.bridgeView().getBoolean("linked")
                    ? "approach" : "independent" : vehicle.bridgeView().getBoolean("parked")
                    && vehicle.bridgeView().getBoolean("cabinFull") ? "cabinFull"
                    : board.active ? "secured" : "wait"), x + w / 2, y + 31, INK);
        } else if (bridge && deckTab) {
            drawDeck(g);
        } else if (bridge) {
            drawBridge(g);
        } else {
            drawAviation(g);
        }
        // The two flight status lamps appear on every carrier layout.
        if (!pilot) drawStatus(g);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Widgets are drawn first, so the blocked-track text and the dropdown land on top of them.
        super.render(g, mouseX, mouseY, partial);
        if (bridge && deckTab && vehicle.bridgeView().getBoolean("trackBlocked")) {
            g.drawString(font, label("blockedTrack"), split + 9, y + 128, INK, false);
        }
        if (bridge && !deckTab && filterOpen) {
            // Flushes so the widgets already queued are drawn first, lifts the dropdown to z 300
            // above them including item icons, and flushes again before the pose is popped.
            g.flush();
            g.pose().pushPose();
            try {
                g.pose().translate(0.0F, 0.0F, 300.0F);
                drawFilters(g);
                g.flush();
            } finally {
                g.pose().popPose();
            }
        }
    }

    private List<String> types() {
        return radarTypes;
    }

    private List<String> readTypes() {
        return CubeRadar.filterTypes(vehicle.bridgeView());
    }

    private void drawAviation(GuiGraphics g) {
        CompoundTag state = vehicle.bridgeView();
        g.drawString(font, label("storage"), x + 8, y + 29, INK, false);
        g.drawString(font, label("preview"), split + 7, y + 29, INK, false);
        for (int i = 0; i < 3; i++) {
            int top = y + 43 + i * 31;
            // "stock" holds one bit per cell for an aircraft in storage.
            boolean stocked = (state.getInt("stock") & 1 << i) != 0;
            bevel(g, x + 7, top, split - x - 9, 29, i == selected ? 0xFFABB7AA : 0xFFBDBFBB, true);
            if (stocked) {
                g.renderItem(icons[i], x + 10, top + 6);
            }
            g.drawString(font, Component.translatable("screen.dnvcarriercube.cell", i + 1), x + 29, top + 4, INK, false);
            // A stocked cell reads stored or incompatible by its "eligible" bit; an unstocked cell
            // reads deployed when a deck flight uses it, and empty otherwise.
            g.drawString(font, label(stocked ? (state.getInt("eligible") & 1 << i) != 0
                    ? "stored" : "incompatible" : cellInUse(state, i) ? "deployed" : "empty"),
                    x + 29, top + 16, 0xFF4D5C4E, false);
        }
        int left = split + 7;
        int top = y + 43;
        int width = x + w - 8 - left;
        int height = y + h - 68 - top;
        bevel(g, left, top, width, height, 0xFF323B42, true);
        // Shows "reserve" instead of the preview when the selected cell is neither eligible nor in
        // use.
        if ((state.getInt("eligible") & 1 << selected) == 0 && !cellInUse(state, selected)) {
            g.drawCenteredString(font, label("reserve"), left + width / 2, top + height / 2 - 3, LIGHT);
        } else {
            // Fits a 580×422 region into the box minus a 2 px border on each side, keeping its
            // aspect; for example, 250×115 gives fit=min(0.424, 0.263), so the image is 153×111.
            // The region starts at u=119 of a 760×520 texture.
            double fit = Math.min((width - 4) / 580.0D, (height - 4) / 422.0D);
            int imageW = (int) Math.round(580 * fit);
            int imageH = (int) Math.round(422 * fit);
            g.blit(PREVIEW, left + (width - imageW) / 2, top + (height - imageH) / 2,
                    imageW, imageH, 119F, 0F, 580, 422, 760, 520);
        }
        g.drawString(font, label("CRUISE".equals(state.getString("phase")) ? "awaitDeck" : "modes"),
                left, y + h - 62, INK, false);
    }

    /**
     * Deck cells are stored 1-based, with 0 meaning no cell, which is why the index is shifted by
     * one.
     */
    private boolean cellInUse(CompoundTag t, int cell) {
        return t.getCompound("deck").getInt("cell0") == cell + 1
                || t.getCompound("deck").getInt("cell1") == cell + 1;
    }

    private int statusColor(String status) {
        return switch (status) {
            case "ready" -> 0xFF67A273;
            case "flying" -> 0xFFBC6455;
            case "lostContact" -> 0xFF986C99;
            case "empty", "" -> 0xFF838782;
            default -> 0xFFDEBB65;
        };
    }

    /**
     * Draws a coloured lamp for a slot's status with a label like "1 · ready", adding the seconds
     * during a countdown and trimming the label to fit.
     */
    private void lamp(GuiGraphics g, int sx, int sy, int slot, boolean full) {
        CompoundTag t = vehicle.bridgeView();
        String status = t.getString("slot" + slot);
        bevel(g, sx, sy, 7, 7, statusColor(status), true);
        String value = label(status.isEmpty() ? "empty" : status).getString();
        if (status.equals("countdown")) value += " " + t.getInt("seconds") + "s";
        String title = (slot + 1) + " · " + value;
        // Full lamps run to the panel edge; half lamps get half of the status row less 11, so the
        // map tab with w=420 allows (243/2)-11 = 110 px.
        int limit = full ? x + w - sx - 28 : ((bridge && !deckTab ? w - 177 : w - 18) / 2 - 11);
        g.drawString(font, font.plainSubstrByWidth(title, limit), sx + 9, sy, INK, false);
    }

    private void drawStatus(GuiGraphics g) {
        // The spacing matches lamp's half width: the map tab uses the narrower w-177 row.
        int gap = bridge && !deckTab ? (w - 177) / 2 : (w - 18) / 2;
        lamp(g, x + 8, y + h - 15, 0, false);
        lamp(g, x + 8 + gap, y + h - 15, 1, false);
    }

    private void drawDeck(GuiGraphics g) {
        CompoundTag t = vehicle.bridgeView();
        g.drawString(font, label("storage"), x + 9, y + 34, INK, false);
        for (int i = 0; i < 3; i++) {
            int sx = x + 10 + i * 24;
            bevel(g, sx, y + 53, 22, 22, 0xFF89908A, true);
            if ((t.getInt("stock") & 1 << i) != 0) g.renderItem(icons[i], sx + 3, y + 56);
        }
        for (int i = 0; i < 2; i++) {
            int sy = y + 35 + 47 * i;
            bevel(g, split + 8, sy, x + w - 16 - split, 41, 0xFFB8BCB6, true);
            lamp(g, split + 16, sy + 10, i, true);
            CompoundTag info = t.getCompound("deck");
            int cell = info.getInt("cell" + i);
            // Draws the flight's stored position when the deck tag carries one.
            if (info.contains("point" + i)) {
                BlockPos last = BlockPos.of(info.getLong("point" + i));
                g.drawString(font, last.getX() + ", " + last.getY() + ", " + last.getZ(), split + 67, sy + 25, INK, false);
            }
            if (cell != 0) {
                g.drawString(font, Component.translatable("screen.dnvcarriercube.cell", cell), split + 16, sy + 25, INK, false);
            }
        }
    }

    /**
     * Entry 0 is "all" and entry n is types[n-1], in at most eight 16 px rows; with 10 types and
     * filterTop=3, visible = min(8, 11-3) = 8.
     */
    private void drawFilters(GuiGraphics g) {
        int left = split + 8; int top = y + 44;
        List<String> types = types();
        int visible = Math.min(8, types.size() + 1 - filterTop);
        bevel(g, left, top, x + w - 8 - left, visible * 16 + 2, 0xFFBDC1B9, true);
        for (int i = 0; i < visible; i++) {
            int n = filterTop + i; int sy = top + 2 + i * 16;
            if (n == 0) g.drawString(font, label("all"), left + 5, sy + 3, INK, false);
            else { String id = types.get(n - 1); g.renderItem(CubeRadarIcons.icon(id), left + 3, sy);
            g.drawString(font, CubeRadarIcons.name(id), left + 23, sy + 3, INK, false); }
        }
    }

    private void drawBridge(GuiGraphics g) {
        CompoundTag state = vehicle.bridgeView();
        int left = x + 8; int top = y + 28; int right = split - 1; int bottom = y + h - 46; int ctl = split + 8;
        // Clamps listTop to the current rows, since a new server page may hold fewer; with fewer
        // than three rows it becomes 0.
        ListTag rows = rows(); listTop = Math.max(0, Math.min(listTop, rows.size() - 3));
        for (int i = 0; i < 3 && listTop + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(listTop + i); int sy = y + 67 + i * 18;
            g.fill(ctl, sy, x + w - 8, sy + 17, row.getLong("p") == chosen ? 0xFFA9B9A5 : 0xFFB7BBB5);
            g.renderItem(CubeRadarIcons.icon(row.getString("t")), ctl + 1, sy);
            String distance = row.getInt("d") + "m"; int dw = font.width(distance);
            // The name is trimmed to leave room for the icon and the distance text.
            String name = font.plainSubstrByWidth(CubeRadarIcons.name(row.getString("t")).getString(), x + w - ctl - 35 - dw);
            g.drawString(font, name, ctl + 19, sy + 5, INK, false);
            g.drawString(font, distance, x + w - 12 - dw, sy + 5, INK, false);
        }
        // For an empty list the message priority is scanning, then partial, then none, then
        // unscanned.
        if (rows.isEmpty()) g.drawString(font, label(state.getBoolean("scanning") ? "scanning" :
                state.getBoolean("partial") ? "partial" : state.getBoolean("scanned") ? "none" : "unscanned"),
                ctl, y + 76, INK, false);
        g.drawString(font, "X", coordX.getX() - 8, y + 150, INK, false);
        g.drawString(font, "Z", coordZ.getX() - 8, y + 150, INK, false);
        if (state.getBoolean("cruise")) {
            String stage = state.getString("nav");
            // During a warp's PREPARE and LOAD stages a survey label is shown; otherwise the label
            // is "nav." plus the stage.
            String nav = label(state.getBoolean("warp") && (stage.equals("PREPARE")
                    || stage.equals("LOAD")) ? "nav.warpSurvey" : "nav." + stage).getString();
            int sec = state.getInt("navSeconds");
            g.drawString(font, nav + (sec > 0 ? " " + sec + "s" : ""), left, y + h - 36, INK, false);
        } else if (validCoordinates()) {
            g.drawString(font, label("destination").getString() + " " + coordX.getValue() + ", "
                    + (selectedHeight == null ? "" : selectedHeight + ", ") + coordZ.getValue(), left, y + h - 36, INK, false);
        }
        bevel(g, left - 1, top - 1, right - left + 2, bottom - top + 2, 0xFF283035, true);
        // The scissor clips tiles and markers to the map box; the compass is drawn after it is
        // removed.
        g.enableScissor(left, top, right, bottom);
        // When following, the live vehicle position is used, so the map does not lag behind the
        // centre updated each tick.
        double cx = follow ? vehicle.getX() : centerX; double cz = follow ? vehicle.getZ() : centerZ;
        int mx = (left + right) / 2; int my = (top + bottom) / 2;
        TacticalMapCache cache = TacticalMapCache.INSTANCE;
        // Radius in blocks covering the larger map dimension at this scale, plus 2.
        int radius = (int) Math.ceil(Math.max(right - left, bottom - top) / (2.0D * scale)) + 2;
        int tile = 256;
        // Tiles are 256-block regions. Each tile's end comes from the next region's corner, so
        // rounding leaves no gaps; with cx=0, mx=100 and scale 0.38, region 1 spans 197 to 295,
        // which is 98 px wide.
        for (TacticalMapCache.RegionPos p : cache.getVisibleTiles((int) Math.floor(cx), (int) Math.floor(cz), radius)) {
            ResourceLocation id = cache.getTileTexture(p.getRx(), p.getRz());
            // Regions without a texture yet are skipped.
            if (id == null) continue;
            int tx = (int) Math.round(mx + (p.getRx() * tile - cx) * scale);
            int tz = (int) Math.round(my + (p.getRz() * tile - cz) * scale);
            int endX = (int) Math.round(mx + ((p.getRx() + 1) * tile - cx) * scale);
            int endZ = (int) Math.round(my + ((p.getRz() + 1) * tile - cz) * scale);
            g.blit(id, tx, tz, endX - tx, endZ - tz, 0F, 0F, tile, tile, tile, tile);
        }
        mark(g, mx, my, cx, cz, vehicle.getX(), vehicle.getZ(), 0xFFEEEEEE, "+");
        // Shows the cruise target; the typed destination gets its own mark below.
        if (state.getBoolean("cruise")) mark(g, mx, my, cx, cz, state.getInt("x"), state.getInt("z"), 0xFFFFD38B, "×");
        for (Tag tag : vehicle.mapMarkers()) {
            CompoundTag row = (CompoundTag) tag;
            BlockPos p = BlockPos.of(row.getLong("p"));
            int px = (int) Math.round(mx + (p.getX() - cx) * scale);
            int py = (int) Math.round(my + (p.getZ() - cz) * scale);
            // Markers more than 8 px outside the box are skipped; the scissor trims those partly
            // inside.
            if (px < left - 8 || px > right + 8 || py < top - 8 || py > bottom + 8) continue;
            if (row.getLong("p") == chosen) g.renderOutline(px - 9, py - 9, 18, 18, 0xFFFFFFA3);
            g.renderItem(CubeRadarIcons.icon(row.getString("t")), px - 8, py - 8);
        }
        if (validCoordinates()) mark(g, mx, my, cx, cz,
                Integer.parseInt(coordX.getValue()), Integer.parseInt(coordZ.getValue()), 0xFFFFD38B, "×");
        g.disableScissor();
        // Compass button in the map's top-right corner, matching the recentre area in
        // mouseClicked.
        bevel(g, right - 19, top + 1, 18, 18, 0xFFA2AAA0, false);
        g.renderItem(Items.COMPASS.getDefaultInstance(), right - 18, top + 2);
    }

    /**
     * Uses the same world-to-screen mapping as the tiles: screen = map middle + (world - centre) ×
     * scale.
     */
    private void mark(GuiGraphics g, int mx, int my, double cx, double cz, double px, double pz, int color, String text) {
        int sx = (int) Math.round(mx + (px - cx) * scale);
        int sy = (int) Math.round(my + (pz - cz) * scale);
        g.fill(sx - 4, sy - 5, sx + 5, sy + 5, 0xFF273035);
        g.drawCenteredString(font, text, sx, sy - 4, color);
    }

    /**
     * The same rectangle as drawBridge's map box, with split as the exclusive right edge.
     */
    private boolean overMap(double px, double py) {
        return bridge && !deckTab && px >= x + 8 && px < split && py >= y + 28 && py < y + h - 46;
    }

    /**
     * Callers check validCoordinates() first, so both boxes parse here.
     */
    private String coordinateArguments() {
        return Integer.parseInt(coordX.getValue()) + " " + Integer.parseInt(coordZ.getValue());
    }

    private void selectHit(CompoundTag row, boolean center) {
        BlockPos pos = BlockPos.of(row.getLong("p"));
        // setValue fires the responder, which clears chosen and selectedHeight, so both are
        // assigned only after the two setValue calls.
        coordX.setValue(Integer.toString(pos.getX())); coordZ.setValue(Integer.toString(pos.getZ()));
        chosen = pos.asLong();
        // Slime chunk hits get no height; every other hit keeps its Y.
        selectedHeight = "dnvcarriercube:slime_chunk".equals(row.getString("t")) ? null : Integer.valueOf(pos.getY());
        if (center) { follow = false; centerX = pos.getX(); centerZ = pos.getZ(); }
    }

    @Override
    public boolean mouseClicked(double px, double py, int button) {
        // While the dropdown is open, any left click on the map tab is consumed: a row picks a
        // filter and starts at page 0, and a click anywhere else just closes the dropdown.
        if (button == 0 && bridge && !deckTab && filterOpen) {
            int n = (int) ((py - y - 46.0D) / 16.0D) + filterTop;
            if (px >= split + 8 && px < x + w - 8 && py >= y + 46 && py < y + 46 + 128 && n <= types().size()) {
                page(n == 0 ? "" : types().get(n - 1), grouped(), 0); return true;
            }
            filterOpen = false; return true;
        }
        // The list area spans three 18 px rows from y+67 to y+121; a click below the last row is
        // consumed without a choice.
        if (button == 0 && bridge && !deckTab && px >= split + 8 && px < x + w - 8 && py >= y + 67 && py < y + 121) {
            int index = listTop + (int) (py - y - 67.0D) / 18;
            if (index < rows().size()) selectHit(rows().getCompound(index), true);
            return true;
        }
        if (button == 0 && !bridge && !pilot && px >= x + 7 && px < split - 2 && py >= y + 43 && py < y + 136) {
            // Cells start at y+43 with a 31 px pitch; for example, py=y+80 gives 37/31 = cell 1.
            selected = (int) (py - y - 43.0D) / 31; refresh(); return true;
        }
        if (button == 0 && overMap(px, py)) {
            // The compass corner turns follow back on and recentres on the vehicle.
            if (px >= split - 20 && py < y + 48) { follow = true; centerX = vehicle.getX(); centerZ = vehicle.getZ(); return true; }
            // Freezes the current vehicle position as the centre, so a drag or click works from
            // what the map shows.
            if (follow) { centerX = vehicle.getX(); centerZ = vehicle.getZ(); }
            // Clears focus so the coordinate boxes stop taking keys during a drag.
            setFocused(null); mapDragging = true; dragged = false; return true;
        }
        return super.mouseClicked(px, py, button);
    }

    @Override
    public boolean mouseDragged(double px, double py, int button, double dx, double dy) {
        if (mapDragging && button == 0) {
            // A pixel of mouse motion moves the centre by 1/scale blocks against the drag, so the
            // map follows the cursor.
            follow = false; dragged = true; centerX -= dx / scale; centerZ -= dy / scale; return true;
        }
        return super.mouseDragged(px, py, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double px, double py, int button) {
        // A press and release without motion is a map click: the point is turned into world
        // coordinates around the centre fixed on press.
        if (mapDragging && !dragged && overMap(px, py)) {
            int mx = (x + 8 + split - 1) / 2;
            int my = (y + 28 + y + h - 46) / 2;
            double wx = centerX + (px - mx) / scale;
            double wz = centerZ + (py - my) / scale;
            // The search radius is 9 px converted to blocks, about 23.7 blocks at scale 0.38; the
            // nearest marker within it wins.
            CompoundTag closest = null; double best = 9.0D / scale;
            for (Tag tag : vehicle.mapMarkers()) {
                CompoundTag row = (CompoundTag) tag;
                BlockPos p = BlockPos.of(row.getLong("p"));
                double d = Math.hypot(wx - p.getX(), wz - p.getZ());
                if (d <= best) { best = d; closest = row; }
            }
            if (closest != null) selectHit(closest, false);
            else {
                // With no marker nearby, the floored world point fills the boxes, and the
                // responder clears any height.
                chosen = Long.MIN_VALUE;
                coordX.setValue(Integer.toString(Mth.floor(wx))); coordZ.setValue(Integer.toString(Mth.floor(wz)));
            }
        }
        // Cleared on every release, so a later drag outside the map does not pan it.
        mapDragging = false;
        return super.mouseReleased(px, py, button);
    }

    @Override
    public boolean mouseScrolled(double px, double py, double horizontal, double change) {
        if (bridge && !deckTab && px >= split + 8 && px < x + w - 8) {
            // Scrolls one entry per notch; with types plus "all" and eight rows showing, the top
            // entry can go up to size-7.
            if (filterOpen) { filterTop = Mth.clamp(filterTop - (int) Math.signum(change), 0, Math.max(0, types().size() - 7)); return true; }
            if (py >= y + 67 && py < y + 121) { listTop = Mth.clamp(listTop - (int) Math.signum(change), 0, Math.max(0, rows().size() - 3)); return true; }
        }
        if (!overMap(px, py)) return super.mouseScrolled(px, py, horizontal, change);
        // Each notch zooms by a factor of 1.25 within 0.15–2.0; for example, 0.38 becomes 0.475.
        scale = Mth.clamp(scale * Math.pow(1.25D, change), 0.15D, 2.0D); return true;
    }
}
