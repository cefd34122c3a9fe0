/*
 * Holds the message types and static hooks for the remote weapon UI. send, close and receive hand
 * messages to the installed consumers, which do nothing until installSender, installCloser and
 * installReceiver replace them. Each record checks its fields in its compact constructor and
 * throws IllegalArgumentException when one is out of range, so any instance that exists is within
 * bounds. NONE marks an absent id in SessionKey, CameraTarget and their present checks.
 */
package com.telrelin.doggiesnewvehicle.api.rws;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

public final class DnvRemoteWeaponUi {
	public static final UUID NONE = new UUID(0, 0);

	/**
	 * With these no-op defaults, messages passed in before installation are dropped silently.
	 */
	private static Consumer<Request> sender = request -> {};
	private static Consumer<Close> closer = request -> {};
	private static Consumer<Response> receiver = response -> {};

	private DnvRemoteWeaponUi() {
	}

	public enum Action {
		REFRESH,
		SELECT_TARGET,
		PREPARE_UNLINK,
		CONFIRM,
		CANCEL,
		CLAIM,
		HEARTBEAT,
		RELEASE,
		AIM,
		CONFIGURE_TEST,
		RELOAD_TEST,
		CYCLE_TEST,
		CANCEL_TEST;

		/**
		 * This is true only for the four test actions, the ones Mechanism.allows can permit.
		 */
		public boolean mechanism() {
			return this == Action.CONFIGURE_TEST || this == Action.RELOAD_TEST
					|| this == Action.CYCLE_TEST || this == Action.CANCEL_TEST;
		}
	}

	public enum Stage {
		EMPTY,
		SELECTING,
		PREPARED
	}

	public record Request(
			int menuId,
			UUID menu,
			int sequence,
			Action action,
			long revision,
			UUID operation,
			SessionKey session,
			AimDelta aim) {
		/**
		 * Non-aim callers use this form, which fills in AimDelta.ZERO.
		 */
		public Request(int menuId, UUID menu, int sequence, Action action,
				long revision, UUID operation, SessionKey session) {
			this(menuId, menu, sequence, action, revision, operation, session, AimDelta.ZERO);
		}

		public Request {
			Objects.requireNonNull(menu);
			Objects.requireNonNull(action);
			Objects.requireNonNull(operation);
			Objects.requireNonNull(session);
			Objects.requireNonNull(aim);
			// sequence must lie in 1..1_000_000, which matches the menu's rule that the first
			// request is 1; Response allows 0.
			if (menuId < 0 || sequence < 1 || sequence > 1_000_000 || revision < 0) {
				throw new IllegalArgumentException("Invalid UI request");
			}
			// Only AIM may carry a nonzero delta: REFRESH with yaw 1.5 throws, while REFRESH with
			// ZERO passes.
			if (action != Action.AIM && aim.moving()) {
				throw new IllegalArgumentException("Unexpected aim delta");
			}
		}
	}

	public record Response(int menuId, UUID menu, int sequence, View view) {
		public Response {
			Objects.requireNonNull(menu);
			Objects.requireNonNull(view);
			if (menuId < 0 || sequence < 0 || sequence > 1_000_000) {
				throw new IllegalArgumentException("Invalid UI response");
			}
		}
	}

	public record Close(int menuId, UUID menu) {
		public Close {
			Objects.requireNonNull(menu);
			if (menuId < 0) {
				throw new IllegalArgumentException("Invalid menu id");
			}
		}
	}

	public record SessionKey(UUID id, long sequence, long revision) {
		public static final SessionKey EMPTY = new SessionKey(NONE, 0, 0);

		public SessionKey {
			Objects.requireNonNull(id);
			// An absent id must have sequence and revision of zero, so every absent key equals
			// EMPTY.
			if (sequence < 0 || revision < 0 || (id.equals(NONE) && (sequence != 0 || revision != 0))) {
				throw new IllegalArgumentException("Invalid session key");
			}
		}

		public boolean present() {
			return !id.equals(NONE);
		}
	}

	public record CameraTarget(UUID id, int entityId, String dimension, String type) {
		public static final CameraTarget EMPTY = new CameraTarget(NONE, -1, "", "");

		public CameraTarget {
			Objects.requireNonNull(id);
			Objects.requireNonNull(dimension);
			Objects.requireNonNull(type);
			// An absent target must match EMPTY's values exactly. A present target needs a
			// non-negative entity id and a namespaced dimension and type.
			if (id.equals(NONE)
					? entityId != -1 || !dimension.isEmpty() || !type.isEmpty()
					: entityId < 0 || !validLocation(dimension) || !validLocation(type)) {
				throw new IllegalArgumentException("Invalid camera target");
			}
		}

		private static boolean validLocation(String value) {
			// The value must be at most 256 chars in lowercase namespace:path form.
			// "mod:vehicles/tank" passes; "Mod:x" and "tank" fail.
			return value.length() <= 256
					&& value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
		}

		public boolean present() {
			return !id.equals(NONE);
		}
	}

	public record Control(
			SessionKey key,
			int remainingTicks,
			String reason,
			CameraTarget camera) {
		public static final Control IDLE = new Control(SessionKey.EMPTY, 0, "NOT_CONTROLLING");

		public Control(SessionKey key, int remainingTicks, String reason) {
			this(key, remainingTicks, reason, CameraTarget.EMPTY);
		}

		public Control {
			Objects.requireNonNull(key);
			Objects.requireNonNull(reason);
			Objects.requireNonNull(camera);
			// Ticks must lie in 0..100. Without a session, ticks must be 0 and there can be no
			// camera. The reason may be at most 256 chars.
			if (remainingTicks < 0 || remainingTicks > 100
					|| (!key.present() && (remainingTicks != 0 || camera.present()))
					|| reason.length() > 256) {
				throw new IllegalArgumentException("Invalid control projection");
			}
		}
	}

	public record AimDelta(float yaw, float elevation) {
		public static final float MAX_DEGREES = 12.0F;
		public static final AimDelta ZERO = new AimDelta(0.0F, 0.0F);

		public AimDelta {
			// Each delta must be finite and at most 12 degrees either way: yaw 12.0 passes, while
			// 12.5 or NaN throws.
			if (!Float.isFinite(yaw) || !Float.isFinite(elevation)
					|| Math.abs(yaw) > MAX_DEGREES || Math.abs(elevation) > MAX_DEGREES) {
				throw new IllegalArgumentException("Invalid aim delta");
			}
		}

		public boolean moving() {
			// The comparison with 0.0F treats -0.0F as zero, so it does not count as movement.
			return yaw != 0.0F || elevation != 0.0F;
		}
	}

	public record Mechanism(String phase, int remainingTicks) {
		public static final Mechanism UNAVAILABLE = new Mechanism("UNAVAILABLE", 0);

		public Mechanism {
			Objects.requireNonNull(phase);
			// Each phase sets its own max ticks, and unknown phases throw. Timed phases need
			// 1..max: RELOADING 30 passes, RELOADING 0 throws, and IDLE 5 throws because IDLE's
			// max is 0.
			int max = switch (phase) {
				case "RELOADING" -> 60;
				case "COOLING" -> 20;
				case "UNAVAILABLE", "UNCONFIGURED", "IDLE", "LOADED", "INTERRUPTED" -> 0;
				default -> throw new IllegalArgumentException("Invalid mechanism phase");
			};
			if (remainingTicks < 0 || remainingTicks > max || (max > 0 && remainingTicks == 0)) {
				throw new IllegalArgumentException("Invalid mechanism timer");
			}
		}

		/**
		 * Any action that is not a test action gets false.
		 */
		public boolean allows(Action action) {
			return switch (action) {
				case CONFIGURE_TEST -> phase.equals("UNCONFIGURED") || phase.equals("IDLE")
						|| phase.equals("INTERRUPTED");
				case RELOAD_TEST -> phase.equals("IDLE");
				case CYCLE_TEST -> phase.equals("LOADED");
				case CANCEL_TEST -> phase.equals("RELOADING") || phase.equals("LOADED")
						|| phase.equals("COOLING");
				default -> false;
			};
		}
	}

	public record View(
			UUID station,
			long position,
			long revision,
			String status,
			String currentTarget,
			Stage stage,
			UUID operation,
			String draftAction,
			String oldTarget,
			String newTarget,
			int remainingTicks,
			String issue,
			boolean accepted,
			boolean replayed,
			Control control,
			Mechanism mechanism) {
		/**
		 * Callers without mechanism data use this form, which fills in Mechanism.UNAVAILABLE.
		 */
		public View(UUID station, long position, long revision, String status, String currentTarget,
				Stage stage, UUID operation, String draftAction, String oldTarget, String newTarget,
				int remainingTicks, String issue, boolean accepted, boolean replayed, Control control) {
			this(station, position, revision, status, currentTarget, stage, operation, draftAction,
					oldTarget, newTarget, remainingTicks, issue, accepted, replayed, control, Mechanism.UNAVAILABLE);
		}

		public View {
			Objects.requireNonNull(station);
			Objects.requireNonNull(stage);
			Objects.requireNonNull(operation);
			Objects.requireNonNull(control);
			Objects.requireNonNull(mechanism);
			// All six text fields must be non-null and at most 256 chars; empty strings pass.
			for (String value : new String[] {status, currentTarget, draftAction, oldTarget, newTarget, issue}) {
				if (value == null || value.length() > 256) {
					throw new IllegalArgumentException("Invalid UI text");
				}
			}
			// Ticks here may reach 200, while Control caps its ticks at 100.
			if (revision < 0 || remainingTicks < 0 || remainingTicks > 200) {
				throw new IllegalArgumentException("Invalid UI snapshot");
			}
		}
	}

	public static void installSender(Consumer<Request> value) {
		// Rejecting null keeps each hook non-null, so send, close and receive never throw on a
		// missing consumer.
		sender = Objects.requireNonNull(value);
	}

	public static void installCloser(Consumer<Close> value) {
		closer = Objects.requireNonNull(value);
	}

	public static void close(Close request) {
		closer.accept(request);
	}

	public static void installReceiver(Consumer<Response> value) {
		receiver = Objects.requireNonNull(value);
	}

	public static void send(Request request) {
		sender.accept(request);
	}

	public static void receive(Response response) {
		receiver.accept(response);
	}
}
