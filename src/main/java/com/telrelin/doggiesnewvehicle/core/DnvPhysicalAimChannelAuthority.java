/*
 * Decides, per aim channel and per observed tick, whether the AI, a manual player or nobody owns
 * aiming. Checks run in a fixed order, and the first that matches decides: time regression,
 * unloaded source, invalid channel, uncertain manual signal, manual input, running manual lease,
 * then the AI request. Every change of owner, player or reason raises a revision number.
 * authorizeAiCommand accepts only AI commands carrying the current revision that are at most two
 * ticks old. The authority is not thread-safe and should be driven from one tick loop.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DnvPhysicalAimChannelAuthority {
  public static final int MANUAL_PRIORITY_TICKS = 8;
  public static final int MAX_COMMAND_AGE_TICKS = 2;
  public static final int MAX_ID_LENGTH = 96;

  private final String channelId;
  private Decision decision;
  /**
   * -1 marks that no observation has been seen, so the first one can never count as going
   * backwards.
   */
  private long lastGameTime = -1L;
  /**
   * Exclusive tick until which an idle manual player keeps ownership; 0 means no lease.
   */
  private long manualLeaseUntil;
  /**
   * Counts decision changes; an AI command issued under an older revision is refused.
   */
  private long revision;

  public DnvPhysicalAimChannelAuthority(String channelId) {
    this.channelId = requireId(channelId);
    // The starting decision is NONE with NO_AI_REQUEST at revision 0.
    this.decision = new Decision(this.channelId, 0L, Owner.NONE, Optional.empty(), Reason.NO_AI_REQUEST, 0L);
  }

  public Decision observe(Observation observation) {
    Objects.requireNonNull(observation, "observation");
    if (lastGameTime >= 0L && observation.gameTime() < lastGameTime) {
      // Game time went backwards: drop any manual lease and release ownership.
      lastGameTime = observation.gameTime();
      manualLeaseUntil = 0L;
      return transition(observation.gameTime(), Owner.NONE, Optional.empty(),
        Reason.TIME_REGRESSION);
    }
    lastGameTime = observation.gameTime();
    if (!observation.loaded()) {
      manualLeaseUntil = 0L;
      return transition(observation.gameTime(), Owner.NONE, Optional.empty(),
        Reason.SOURCE_UNLOADED);
    }
    if (!observation.channelValid()) {
      manualLeaseUntil = 0L;
      return transition(observation.gameTime(), Owner.NONE, Optional.empty(),
        Reason.CHANNEL_INVALID);
    }

    Optional<UUID> manualPlayer = observation.manualPlayer();
    if (manualPlayer.isPresent()) {
      // An unreliable manual signal gives ownership to nobody, not to the AI, while still
      // recording the player.
      if (!observation.manualSignalReliable()) {
        manualLeaseUntil = 0L;
        return transition(observation.gameTime(), Owner.NONE, manualPlayer,
          Reason.MANUAL_SIGNAL_UNCERTAIN);
      }
      if (observation.manualAimActive() || observation.manualFireActive()) {
        // Example: input at tick 100 sets the lease to 108, so idle ticks 101 to 107 stay MANUAL
        // and tick 108 falls through to the AI check.
        manualLeaseUntil = saturatingAdd(observation.gameTime(), MANUAL_PRIORITY_TICKS);
        return transition(observation.gameTime(), Owner.MANUAL, manualPlayer, Reason.MANUAL_INPUT);
      }
      // The lease only carries on for the same player who held MANUAL; a different idle player
      // falls through.
      if (decision.owner() == Owner.MANUAL && decision.manualPlayer().equals(manualPlayer)
        && observation.gameTime() < manualLeaseUntil) {
        return transition(observation.gameTime(), Owner.MANUAL, manualPlayer, Reason.MANUAL_LEASE);
      }
    } else {
      // With no manual player, any remaining lease is dropped.
      manualLeaseUntil = 0L;
    }

    return observation.aiRequested()
      ? transition(observation.gameTime(), Owner.AI, Optional.empty(), Reason.AI_AUTHORIZED)
      : transition(observation.gameTime(), Owner.NONE, Optional.empty(), Reason.NO_AI_REQUEST);
  }

  /**
   * Example: at revision 5 with a command issued at tick 100, ticks 100 to 102 pass and tick 103
   * is refused, as is any command after the revision moves on.
   */
  public boolean authorizeAiCommand(long expectedRevision, long issuedGameTime, long currentGameTime) {
    return decision.owner() == Owner.AI
      && expectedRevision == revision
      && issuedGameTime >= 0L
      && currentGameTime >= issuedGameTime
      && currentGameTime - issuedGameTime <= MAX_COMMAND_AGE_TICKS;
  }

  public Decision snapshot() {
    return decision;
  }

  /**
   * Resetting the last game time means the next observation is never treated as a regression, even
   * at tick 0.
   */
  public void clear() {
    lastGameTime = -1L;
    manualLeaseUntil = 0L;
    transition(0L, Owner.NONE, Optional.empty(), Reason.CLEARED);
  }

  private Decision transition(long gameTime, Owner owner, Optional<UUID> player, Reason reason) {
    // The game time alone never raises the revision, so repeated AI_AUTHORIZED ticks keep earlier
    // AI commands valid.
    if (decision.owner() != owner || !decision.manualPlayer().equals(player)
      || decision.reason() != reason) {
      // The revision stops with an exception rather than wrapping to a value that an old command
      // could match.
      if (revision == Long.MAX_VALUE) {
        throw new IllegalStateException("physical aim authority revision exhausted");
      }
      revision++;
    }
    // Only MANUAL decisions carry the lease end; every other owner records 0.
    decision = new Decision(channelId, gameTime, owner, player, reason,
      owner == Owner.MANUAL ? manualLeaseUntil : 0L, revision);
    return decision;
  }

  private static long saturatingAdd(long value, int delta) {
    // Caps at Long.MAX_VALUE instead of overflowing into a negative lease.
    return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
  }

  private static String requireId(String value) {
    String checked = Objects.requireNonNull(value, "channelId").trim();
    if (checked.isEmpty() || checked.length() > MAX_ID_LENGTH) {
      throw new IllegalArgumentException("channelId must be bounded text");
    }
    return checked;
  }

  public enum Owner {
    AI,
    MANUAL,
    NONE
  }

  public enum Reason {
    AI_AUTHORIZED,
    MANUAL_INPUT,
    MANUAL_LEASE,
    MANUAL_SIGNAL_UNCERTAIN,
    NO_AI_REQUEST,
    CHANNEL_INVALID,
    SOURCE_UNLOADED,
    TIME_REGRESSION,
    CLEARED
  }

  public record Observation(long gameTime, boolean loaded, boolean channelValid,
                            boolean aiRequested, Optional<UUID> manualPlayer,
                            boolean manualSignalReliable, boolean manualAimActive,
                            boolean manualFireActive) {
    /**
     * Game time must be non-negative, and aim or fire input needs a manual player to be present.
     */
    public Observation {
      if (gameTime < 0L) throw new IllegalArgumentException("gameTime must not be negative");
      manualPlayer = Objects.requireNonNull(manualPlayer, "manualPlayer");
      if (manualPlayer.isEmpty() && (manualAimActive || manualFireActive)) {
        throw new IllegalArgumentException("manual input requires a manual player");
      }
    }
  }

  public record Decision(String channelId, long evaluatedGameTime, Owner owner,
                         Optional<UUID> manualPlayer, Reason reason, long manualLeaseUntil,
                         long revision) {
    /**
     * Every decision needs a valid channel id, non-null parts and non-negative times and revision.
     */
    public Decision {
      requireId(channelId);
      if (evaluatedGameTime < 0L || manualLeaseUntil < 0L || revision < 0L) {
        throw new IllegalArgumentException("authority values must not be negative");
      }
      Objects.requireNonNull(owner, "owner");
      manualPlayer = Objects.requireNonNull(manualPlayer, "manualPlayer");
      Objects.requireNonNull(reason, "reason");
    }

    /**
     * Builds a decision whose lease end is 0.
     */
    private Decision(String channelId, long evaluatedGameTime, Owner owner,
                     Optional<UUID> manualPlayer, Reason reason, long revision) {
      this(channelId, evaluatedGameTime, owner, manualPlayer, reason, 0L, revision);
    }
  }
}
