/*
 * Drives one server-side player entity as a learning combatant and keeps its learning state on
 * disk. Each tick, tick() picks the nearest visible entry from the world's player list and records
 * a state frame. It then measures health drops, aims and attacks, presses movement keys sampled
 * from seven parameters, and runs the player tick itself. In OPTIMIZE mode, advanceLearning turns
 * engaged ticks into rounds and rounds into per-candidate scores; once CmaesStrategy.LAMBDA
 * candidates are scored, it triggers a strategy update plus history records. In USE mode,
 * parameters come from HistoryLibrary.retrieve, called with the mean of the recorded frames. Mode,
 * range, counters, buffers, strategy and history are written as JSON by saveNow and read back once
 * by load from the constructor.
 */
package peldedor.agent;

import peldedor.PeldeDor;
import peldedor.cma.CmaesStrategy;
import peldedor.memory.HistoryLibrary;
import peldedor.util.JsonUtil;
import peldedor.util.ReflectUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10185;
import net.minecraft.class_12127;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2799;
import net.minecraft.class_2824;
import net.minecraft.class_2851;
import net.minecraft.class_2879;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_9334;

/**
 * A single named fake player and its complete learning state.
 *
 * <p>In OPTIMIZE mode the agent fights with the current CMA-ES candidate,
 * scores each candidate by the damage it dealt and took over its rounds, and
 * updates the distribution once a whole generation has been scored. In USE
 * mode its parameters are retrieved from the history library.</p>
 */
public final class Agent {
    /**
     * OPTIMIZE takes movement parameters from strategy.activeCandidate() and runs advanceLearning
     * each tick; USE asks the history library for parameters and never advances the learning
     * counters, because advanceLearning is only called while optimizing.
     */
    public enum Mode { OPTIMIZE, USE }

    /**
     * Engaged ticks that close a round; with ROUNDS_PER_CANDIDATE at 2, a candidate needs 160
     * engaged ticks unless long disengagement ends its rounds first.
     */
    public static final int WINDOW_TICKS = 80;
    /**
     * Eye-to-bounding-box distance within which a target counts as engaged in advanceLearning;
     * targeting itself has no distance limit.
     */
    public static final double COMBAT_RANGE = 24.0;
    /**
     * Once consecutive disengaged ticks exceed this, the window's elapsed count and damage totals
     * are discarded.
     */
    public static final int COMBAT_TIMEOUT_TICKS = 100;
    /**
     * Used when a configured range is NaN or infinite, both in setAttackRange and when loading.
     */
    public static final double DEFAULT_ATTACK_RANGE = 3.0;
    public static final double MAX_ATTACK_RANGE = 64.0;
    /** Each candidate scores the average of this many rounds. */
    public static final int ROUNDS_PER_CANDIDATE = 2;

    /**
     * Once consecutive disengaged ticks exceed this, the round ends anyway and is scored from
     * whatever damage the window still holds, so a candidate cannot stall indefinitely without a
     * fight.
     */
    private static final int DISENGAGED_ROUND_TICKS = 400;
    /**
     * Minimum wall-clock milliseconds between periodic saves in tick; explicit state changes call
     * saveNow directly.
     */
    private static final long SAVE_INTERVAL_MS = 5000L;

    /** Field-name candidates for the vanilla attack cooldown counter. A match is used only to verify it exists — the agent never writes to it. */
    private static final String[] COOLDOWN_CANDIDATES = {"attackStrengthTicker", "field_6273"};

    private static final Gson GSON = new GsonBuilder().create();

    private final String name;
    private final Path saveFile;

    private final CmaesStrategy strategy = new CmaesStrategy();
    private final HistoryLibrary history = new HistoryLibrary();

    /**
     * Receives a frame on every combat tick in both modes and is not cleared by this class, so its
     * mean summarizes all recorded play; USE mode retrieves against that mean.
     */
    private final StateStyle.Buffer retrieveBuffer = new StateStyle.Buffer(true);
    /**
     * Receives frames only while optimizing and is cleared once a candidate's rounds are done, so
     * its mean describes that one candidate's play.
     */
    private final StateStyle.Buffer candidateBuffer = new StateStyle.Buffer(false);
    /**
     * One style row per candidate index, filled in finishRound and paired with the same index's
     * score in finishGeneration.
     */
    private final double[][] candidateStyles = new double[CmaesStrategy.LAMBDA][StateStyle.DIM];

    /**
     * Replaced by requestVanillaRespawn when the handler yields a different entity after a respawn
     * request.
     */
    private class_3222 entity;
    private AgentConnection connection;

    private Mode mode = Mode.OPTIMIZE;
    private boolean combatEnabled = true;
    private double attackRange = DEFAULT_ATTACK_RANGE;
    private boolean dirty;
    private long lastSaveMs;

    private class_1297 target;
    /**
     * A negative value marks "no baseline": the next reading only sets the baseline and is not
     * counted as damage.
     */
    private double lastTargetHealth = -1.0;
    private float lastOwnHealth = -1.0f;
    private int lastAttackTick = -1000;

    /**
     * Window counters advanced by advanceLearning; disengagedTicks is the only one not reset by
     * resetWindow.
     */
    private int windowElapsed;
    private int ticksSinceCombat;
    private int disengagedTicks;
    private double windowDamageDealt;
    private double windowDamageTaken;

    /**
     * verifyAttackCooldownField only logs; load then overwrites the field defaults from the save
     * file, and with no file every field keeps its initializer value.
     */
    public Agent(String name, class_3222 entity, Path saveFile) {
        this.name = name;
        this.entity = entity;
        this.saveFile = saveFile;
        verifyAttackCooldownField();
        load();
    }

    public String name() { return name; }

    public class_3222 entity() { return entity; }

    void attachConnection(AgentConnection connection) { this.connection = connection; }

    public Mode mode() { return mode; }

    public boolean combatEnabled() { return combatEnabled; }

    public CmaesStrategy strategy() { return strategy; }

    public HistoryLibrary history() { return history; }

    public void setCombatEnabled(boolean combatEnabled) {
        this.combatEnabled = combatEnabled;
        // Zeroing the inputs stops the entity from continuing on its last sampled keys; tick keeps
        // calling clearInputs every tick while combat stays off.
        if (!combatEnabled && entity != null) clearInputs(entity);
        saveNow();
    }

    /** Switching modes discards the current window. */
    public void setMode(Mode mode) {
        // The window is reset only on an actual change, while the save below runs even when the
        // mode is unchanged.
        if (this.mode != mode) {
            this.mode = mode;
            resetWindow();
        }
        saveNow();
    }

    public void onDamaged() {
        // Intentionally empty: damage taken is already counted from health changes each tick.
    }

    /** Human-readable sword charge (0-100%). */
    public String cooldownProgress() {
        // Clamped at 1, so a charge of 0.456 shows "46%" and anything above 1 shows "100%".
        float charge = entity == null ? 0.0f : Math.min(1.0f, entity.method_7261(0.0f));
        return String.format("%.0f%%", charge * 100.0f);
    }

    public double attackRange() {
        return attackRange;
    }

    /** The reach the server actually grants this player. */
    public double attackRangeLimit() {
        return entity == null ? 0.0 : entity.method_45325(class_5134.field_47759);
    }

    public void setAttackRange(double attackRange) {
        this.attackRange = clampAttackRange(attackRange);
        saveNow();
    }

    private static double clampAttackRange(double attackRange) {
        // NaN or infinite input falls back to 3.0; finite input is clamped to [0, 64], so 100
        // becomes 64 and -2 becomes 0.
        if (!Double.isFinite(attackRange)) return DEFAULT_ATTACK_RANGE;
        return Math.max(0.0, Math.min(MAX_ATTACK_RANGE, attackRange));
    }

    public void tick() {
        // Any exception is logged and ends this tick, and state changes made by earlier steps stay
        // in place.
        try {
            class_3222 self = entity;
            if (self == null) return;

            // In the method_29504 branch, the last health drop is still counted, then a respawn is
            // requested; this repeats every tick until the handler returns a different entity.
            if (self.method_29504()) {
                if (combatEnabled) trackDamage(self);
                requestVanillaRespawn(self);
                return;
            }

            // With combat off, inputs are zeroed but the player tick still runs, so movement and
            // queued knockback are still processed.
            if (!combatEnabled) {
                clearInputs(self);
                runVanillaPlayerTick(self);
                return;
            }

            updateTarget(self);

            boolean optimizing = mode == Mode.OPTIMIZE;
            // The frame is captured before aiming and moving, so it reflects the state in which
            // this tick's inputs are chosen.
            double[] frame = StateStyle.frame(self, target);
            retrieveBuffer.add(frame);
            // Candidate style is only recorded while optimizing.
            if (optimizing) candidateBuffer.add(frame);

            // Runs after updateTarget, so when the target changed this tick its health baseline
            // has already been reset and the previous target's health is not compared against the
            // new one.
            trackDamage(self);
            if (target != null) {
                aimAt(self, target);
                tryAttack(self);
            }
            // Runs even without a target, in which case every key stays false and the entity
            // stands still.
            applyInputs(self);

            // The player tick runs after inputs are set, so it moves with this tick's impulses.
            runVanillaPlayerTick(self);

            pickupItems(self);

            // Learning runs after trackDamage, so this tick's damage is in the window before a
            // round may close on it.
            if (optimizing) advanceLearning(self);

            if (dirty && System.currentTimeMillis() - lastSaveMs >= SAVE_INTERVAL_MS) saveNow();
        } catch (Throwable t) {
            PeldeDor.LOGGER.error("Agent {} tick failed", name, t);
        }
    }

    /** The attack cooldown is owned by vanilla. This only logs whether the counter can be found. */
    private void verifyAttackCooldownField() {
        // Looks up an int field of class_3222 by the candidate names; the result is only logged
        // and never stored.
        Field field = ReflectUtil.locateField(class_3222.class, int.class, COOLDOWN_CANDIDATES);
        if (field != null) {
            PeldeDor.LOGGER.info("Attack cooldown counter located at {}; vanilla maintains it and the agent never writes to it", field);
        } else {
            PeldeDor.LOGGER.warn("Attack cooldown counter not found; vanilla ticking is used as-is. Candidate int fields: {}",
                ReflectUtil.listInstanceIntFields(class_3222.class));
        }
    }

    private void updateTarget(class_3222 self) {
        // Scans the world's player list for the nearest entry other than itself that passes
        // method_5805 and fails method_7325.
        List<class_3222> players = self.method_51469().method_18456();
        class_243 eye = self.method_33571();
        class_3222 best = null;
        double bestDistance = Double.MAX_VALUE;

        // Distance is from the eye to the closest point of the other's box; the raycast runs only
        // for entries closer than the current best, and ties keep the earlier entry.
        for (class_3222 other : players) {
            if (other == self || !other.method_5805() || other.method_7325()) continue;
            class_243 point = StateStyle.closestPoint(other.method_5829(), eye);
            double distance = eye.method_1022(point);
            if (distance >= bestDistance) continue;
            if (!hasLineOfSight(self, eye, point)) continue;
            best = other;
            bestDistance = distance;
        }

        // The health baseline is re-read only when the target changes; for example, switching from
        // a target at 20 to one at 4 would otherwise credit 16 damage dealt.
        if (best != target) {
            target = best;
            lastTargetHealth = best == null ? -1.0 : best.method_6032();
        }
    }

    private void trackDamage(class_3222 self) {
        float ownHealth = self.method_6032();
        // Only drops count and healing earns nothing: 20 to 17 adds 3 to damage taken, then 17 to
        // 19 adds nothing and 19 becomes the new baseline.
        if (lastOwnHealth >= 0.0f && ownHealth < lastOwnHealth) {
            windowDamageTaken += lastOwnHealth - ownHealth;
            markDirty();
        }
        lastOwnHealth = ownHealth;

        // A null target or one that is not a class_1309 has no health to compare, so its baseline
        // is cleared.
        if (target instanceof class_1309 livingTarget) {
            double targetHealth = livingTarget.method_6032();
            if (lastTargetHealth >= 0.0 && targetHealth < lastTargetHealth) {
                windowDamageDealt += lastTargetHealth - targetHealth;
                markDirty();
            }
            lastTargetHealth = targetHealth;
        } else {
            lastTargetHealth = -1.0;
        }
    }

    private void aimAt(class_3222 self, class_1297 target) {
        class_243 eye = self.method_33571();
        // Aims at the closest point of the target's box rather than its centre, the same point
        // used for range and sight checks.
        class_243 point = StateStyle.closestPoint(target.method_5829(), eye);
        class_243 delta = point.method_1020(eye);
        double horizontal = Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
        // Yaw comes from the horizontal components of delta, and pitch from the vertical component
        // against the horizontal length, so a target straight overhead gives a horizontal length
        // of 0.
        float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 57.29577951308232) - 90.0f;
        float pitch = (float) -(class_3532.method_15349(delta.field_1351, horizontal) * 57.29577951308232);

        // The same yaw is written to every rotation field set here so they all agree, and the
        // pitch is clamped to [-90, 90].
        self.method_36456(yaw);
        self.method_36457(class_3532.method_15363(pitch, -90.0f, 90.0f));
        self.method_5847(yaw);
        self.field_6259 = yaw;
        self.method_5636(yaw);
        self.field_6220 = yaw;
    }

    /**
     * Attacks only when the target is in range and in sight, and the sword is
     * fully charged or the blow would be a critical hit.
     */
    private void tryAttack(class_3222 self) {
        // Checks run in order: a living target, then range, then charge or crit chance, and line
        // of sight last.
        if (!(target instanceof class_1309 livingTarget) || !livingTarget.method_5805()) return;

        class_243 eye = self.method_33571();
        class_243 point = StateStyle.closestPoint(livingTarget.method_5829(), eye);
        // The configured range is capped by the reach the server grants.
        if (eye.method_1022(point) > Math.min(attackRange, attackRangeLimit())) return;

        float charge = self.method_7261(0.0f);
        // A charge of exactly 1 always passes this check; anything lower swings only when
        // canCriticalHit holds.
        boolean uncharged = charge < 1.0f;
        if (uncharged && !canCriticalHit(self, livingTarget)) return;

        if (!hasLineOfSight(self, eye, point)) return;

        // The attack goes through the entity's field_13987 handler as an interaction packet
        // followed by a swing packet; without a handler there is no attack.
        class_3244 handler = self.field_13987;
        if (handler == null) return;
        handler.method_12062(class_2824.method_34206(livingTarget, self.method_5715()));
        handler.method_12052(new class_2879(class_1268.field_5808));
        lastAttackTick = self.field_6012;
    }

    /** Mirrors vanilla's critical-hit conditions closely enough to decide whether an early, reduced swing is still worth taking. */
    private static boolean canCriticalHit(class_3222 self, class_1309 target) {
        // Requires the value of method_7261 at 0.5f to exceed 0.9 plus a positive field_6017,
        // together with every listed state check.
        return self.method_7261(0.5f) > 0.9f
            && self.field_6017 > 0.0
            && !self.method_24828() && !self.method_6101()
            && !self.method_5799() && !self.method_74025() && !self.method_5765()
            && !self.method_5624();
    }

    /**
     * The seven active parameters map in order to forward, back, left, right, jump, sneak and
     * sprint.
     */
    private void applyInputs(class_3222 self) {
        boolean forward = false;
        boolean back = false;
        boolean left = false;
        boolean right = false;
        boolean jump = false;
        boolean sneak = false;
        boolean sprintKey = false;

        if (target != null) {
            // activeParams is only reached when there is a target, so in USE mode a history
            // retrieval happens only on those ticks.
            double[] params = activeParams();
            forward = pressed(self, params[0]);
            back = pressed(self, params[1]);
            left = pressed(self, params[2]);
            right = pressed(self, params[3]);
            jump = pressed(self, params[4]);
            sneak = pressed(self, params[5]);
            sprintKey = pressed(self, params[6]);
        }

        // Opposite keys cancel, so forward and back both pressed give an impulse of 0.
        float forwardImpulse = impulse(forward, back);
        float strafeImpulse = impulse(left, right);

        // When either check holds, both impulses are scaled by attribute field_51584; a value of
        // 0.3 turns a full forward impulse of 1 into 0.3.
        boolean slowMovement = self.method_18276() || self.method_20448();
        if (slowMovement) {
            float slow = (float) self.method_45325(class_5134.field_51584);
            forwardImpulse *= slow;
            strafeImpulse *= slow;
        }

        self.field_6250 = forwardImpulse;
        self.field_6212 = strafeImpulse;
        self.method_6100(jump);
        self.method_5660(sneak);

        // Sprint is started and stopped by vanilla's own rules.
        boolean wasSprinting = self.method_5624();
        // The 1e-5 threshold applies to the scaled forward impulse, so slowed forward movement
        // still counts; sprinting starts only when the sampled key and every start condition
        // agree.
        if (!wasSprinting && sprintKey && canStartSprinting(self, forwardImpulse > 1.0e-5f, slowMovement)) {
            self.method_5728(true);
        }
        // The stop rules are checked after a possible start, so a sprint started this tick can be
        // stopped on the same tick.
        if (self.method_5624() && shouldStopSprinting(self, forwardImpulse > 1.0e-5f)) {
            self.method_5728(false);
        }

        // The same key set is stored on the entity and sent through the handler when there is one.
        class_10185 keys = new class_10185(forward, back, left, right, jump, sneak, sprintKey);
        self.method_63561(keys);
        class_3244 handler = self.field_13987;
        if (handler != null) handler.method_12067(new class_2851(keys));
    }

    // Each parameter is a per-tick press probability.
    private static boolean pressed(class_3222 self, double prob) {
        // Compares a fresh draw from method_59922 against the parameter each tick, so a parameter
        // of 0 or below never presses.
        return self.method_59922().method_43058() < prob;
    }

    /** Vanilla's sprint start conditions. */
    private static boolean canStartSprinting(class_3222 self, boolean hasForwardImpulse, boolean movingSlowly) {
        // Passes the field_7479 ability flag into isSprintingPossible as the abilities argument.
        boolean abilities = self.method_31549().field_7479;
        return hasForwardImpulse
            && isSprintingPossible(self, abilities)
            && !isSlowDueToUsingItem(self)
            && (!self.method_6128() || self.method_5869())
            && (!movingSlowly || self.method_5869());
    }

    /** Vanilla's own stop rules verbatim. */
    private static boolean shouldStopSprinting(class_3222 self, boolean hasForwardImpulse) {
        // Uses one rule set while method_5681 is true and another otherwise.
        if (self.method_5681()) {
            return !isSprintingPossible(self, true)
                || !self.method_5799()
                || (!hasForwardImpulse && !self.method_24828() && !self.method_5715());
        }
        return !isSprintingPossible(self, self.method_31549().field_7479)
            || !hasForwardImpulse
            || (self.field_5976 && !self.field_34927);
    }

    private static boolean isSprintingPossible(class_3222 self, boolean abilities) {
        // Returns false whenever method_5765 is true, before any other check.
        if (self.method_5765()) return false;
        return !(self.method_74025() || !(self.method_7344().method_75882() || self.method_31549().field_7478))
            && (abilities || !self.method_74016());
    }

    private static boolean isSlowDueToUsingItem(class_3222 self) {
        return self.method_6115()
            && !self.method_6030().method_58695(
                class_9334.field_63634, class_12127.field_63416).comp_4977();
    }

    private static float impulse(boolean positive, boolean negative) {
        // Both keys or neither give 0, one key alone gives +1 or -1.
        if (positive == negative) return 0.0f;
        return positive ? 1.0f : -1.0f;
    }

    private void clearInputs(class_3222 self) {
        self.field_6250 = 0.0f;
        self.field_6212 = 0.0f;
        self.method_6100(false);
        self.method_5728(false);
        self.method_5660(false);
        // Resets the key state to field_54098 locally and sends that same value through the
        // handler when there is one.
        self.method_63561(class_10185.field_54098);
        class_3244 handler = self.field_13987;
        if (handler != null) handler.method_12067(new class_2851(class_10185.field_54098));
    }

    private void pickupItems(class_3222 self) {
        // The own box grown by 1 horizontally and 0.5 vertically sets how far away item entities
        // are collected.
        class_238 box = self.method_5829().method_1009(1.0, 0.5, 1.0);
        List<class_1542> items = self.method_51469().method_18467(class_1542.class, box);
        for (class_1542 item : items) {
            // Items failing any of the three checks are skipped; the rest are handed to
            // method_5694 with this entity.
            if (item.method_31481() || item.method_6977() || item.method_6983().method_7960()) continue;
            item.method_5694(self);
        }
    }

    /**
     * Applies pending knockback, runs the real vanilla player tick, and then
     * reports the movement it produced.
     */
    private void runVanillaPlayerTick(class_3222 self) {
        // Knockback queued on the connection is applied first so the player tick moves with it.
        if (connection != null) {
            class_243 pending = connection.consumePendingMotion();
            if (pending != null) self.method_18799(pending);
        }

        // Snapshots the position before the tick so the deltas afterwards are this tick's
        // movement, for example x going from 10.0 to 10.3 gives dx 0.3.
        self.field_6014 = self.method_23317();
        self.field_6036 = self.method_23318();
        self.field_5969 = self.method_23321();

        self.method_14226();
        double dx = self.method_23317() - self.field_6014;
        double dy = self.method_23318() - self.field_6036;
        double dz = self.method_23321() - self.field_5969;
        self.method_65942(dx, dy, dz, self.method_24828());
        self.method_54720(dx, dy, dz);
    }

    private void requestVanillaRespawn(class_3222 dead) {
        class_3244 handler = dead.field_13987;
        if (handler == null) return;
        // Sends a respawn request packet, then reads field_14140 from the handler to see which
        // entity it now holds.
        handler.method_12068(new class_2799(class_2799.class_2800.field_12774));
        class_3222 respawned = handler.field_14140;
        // With no new entity nothing changes here, and the method_29504 branch in tick retries on
        // the next tick.
        if (respawned == null || respawned == dead) return;
        // The registry is rebound from the old entity before this agent switches to the new one.
        AgentRegistry.rebindEntity(dead, respawned);
        entity = respawned;
        // Old knockback is dropped and the health baselines are reset so the jump in health from
        // respawning is not measured; window counters are kept.
        if (connection != null) connection.clearPendingMotion();
        target = null;
        lastTargetHealth = -1.0;
        lastOwnHealth = -1.0f;
        lastAttackTick = -1000;
        AgentRegistry.announceLoaded(respawned);
    }

    private boolean hasLineOfSight(class_3222 self, class_243 from, class_243 to) {
        class_3965 hit = self.method_51469().method_17742(new class_3959(
            from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, self));
        // Sight is clear only when the raycast's result type is class_239.class_240.field_1333.
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Uses the same eye-to-closest-point measure as targeting and attacking, so the engagement
     * range is consistent with them.
     */
    private double eyeDistanceTo(class_3222 self, class_1297 entity) {
        class_243 eye = self.method_33571();
        class_243 point = StateStyle.closestPoint(entity.method_5829(), eye);
        return eye.method_1022(point);
    }

    /** The parameters driving the next tick: a fresh history retrieval in USE mode, the current candidate in OPTIMIZE. */
    private double[] activeParams() {
        // Each USE call reruns retrieval with the current retrieveBuffer.meanOrDefault() and
        // passes strategy.mean() as the second argument.
        if (mode == Mode.USE) {
            return history.retrieve(retrieveBuffer.meanOrDefault(), strategy.mean());
        }
        return strategy.activeCandidate();
    }

    // Counters
    //
    // A round ends after WINDOW_TICKS engaged ticks or after a long
    // disengagement; a shorter break in combat only resets the window.

    private void advanceLearning(class_3222 self) {
        boolean engaged = target != null && eyeDistanceTo(self, target) <= COMBAT_RANGE;
        if (engaged) {
            ticksSinceCombat = 0;
            disengagedTicks = 0;
            windowElapsed++;
        } else {
            ticksSinceCombat++;
            disengagedTicks++;
            // While disengaged this resets at ticks 101, 202 and 303, but disengagedTicks keeps
            // counting; at tick 401 the round ends with only the damage recorded since tick 303.
            if (ticksSinceCombat > COMBAT_TIMEOUT_TICKS) resetWindow();
            if (disengagedTicks > DISENGAGED_ROUND_TICKS) finishRound();
        }
        // Checked after both branches, but windowElapsed only grows on engaged ticks, so a round
        // closes on its 80th engaged tick.
        if (windowElapsed >= WINDOW_TICKS) finishRound();
    }

    /**
     * disengagedTicks is left alone here, so window resets do not delay a disengagement round end.
     */
    private void resetWindow() {
        windowElapsed = 0;
        ticksSinceCombat = 0;
        windowDamageDealt = 0.0;
        windowDamageTaken = 0.0;
    }

    private void finishRound() {
        // Damage dealt counts twice: dealing 5 while taking 4 gives a reward of 6.
        double reward = 2.0 * windowDamageDealt - windowDamageTaken;
        strategy.setRoundScoreSum(strategy.roundScoreSum() + reward);
        windowElapsed = 0;
        windowDamageDealt = 0.0;
        windowDamageTaken = 0.0;
        disengagedTicks = 0;
        markDirty();

        // Rounds are counted through the strategy; with 2 rounds per candidate, only the second
        // finishRound call goes on to score the candidate.
        int round = strategy.currentRound() + 1;
        if (round < ROUNDS_PER_CANDIDATE) {
            strategy.setCurrentRound(round);
            return;
        }

        int index = strategy.currentCandidateIndex();
        // The candidate's score is the mean of its rounds: rewards of 6 and 2 give 4.
        strategy.candidateScores()[index] = strategy.roundScoreSum() / ROUNDS_PER_CANDIDATE;
        // A candidate that recorded no frames gets a copy of the default style.
        candidateStyles[index] = candidateBuffer.isEmpty() ? StateStyle.DEFAULT_STYLE.clone() : candidateBuffer.mean();
        candidateBuffer.clear();
        strategy.setCurrentRound(0);
        strategy.setRoundScoreSum(0.0);

        // After the last index the whole generation turns over; otherwise the next candidate is
        // selected.
        int next = index + 1;
        if (next >= CmaesStrategy.LAMBDA) finishGeneration();
        else strategy.setCurrentCandidateIndex(next);
    }

    /** Whole-generation turnover: CMA update, history write, fresh samples. */
    private void finishGeneration() {
        strategy.updateGeneration();
        for (int k = 0; k < CmaesStrategy.LAMBDA; k++) {
            // Each record pairs candidate k, copied so later sampling cannot alter it, with style
            // k and score k.
            double[] style = candidateStyles[k] == null ? StateStyle.DEFAULT_STYLE.clone() : candidateStyles[k];
            history.add(new HistoryLibrary.Record(strategy.candidates()[k].clone(), style, strategy.candidateScores()[k]));
        }
        strategy.sampleNextGeneration();
        // A generation change is saved at once rather than waiting for the periodic save.
        saveNow();
    }

    private void markDirty() {
        dirty = true;
    }

    // Persistence
    //
    // Saved on state changes, and at most every SAVE_INTERVAL_MS while dirty.

    public void saveNow() {
        // dirty is cleared before writing, so a failed write is only logged and is retried only
        // after another markDirty and the save interval.
        dirty = false;
        lastSaveMs = System.currentTimeMillis();
        try {
            // Creates the parent directories first so the first save succeeds on a fresh install.
            Files.createDirectories(saveFile.getParent());
            try (Writer writer = Files.newBufferedWriter(saveFile, StandardCharsets.UTF_8)) {
                GSON.toJson(toJson(), writer);
            }
        } catch (Throwable t) {
            PeldeDor.LOGGER.warn("Failed to save agent {} to {}", name, saveFile, t);
        }
    }

    private JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        root.addProperty("mode", mode.name());
        root.addProperty("combatEnabled", combatEnabled);
        root.addProperty("attackRange", attackRange);
        root.add("learning", strategy.toJson());

        JsonObject generationState = new JsonObject();
        // Mid-generation buffers and the current window are saved so a restart resumes the same
        // round; disengagedTicks, the target and health baselines are not saved and restart from
        // their defaults.
        generationState.add("candidateStyles", JsonUtil.toArray(candidateStyles));
        generationState.add("candidateStyleSum", JsonUtil.toArray(candidateBuffer.sumCopy()));
        generationState.addProperty("candidateStyleFrames", candidateBuffer.frameCount());
        root.add("generationState", generationState);

        JsonObject window = new JsonObject();
        window.addProperty("elapsed", windowElapsed);
        window.addProperty("sinceCombat", ticksSinceCombat);
        window.addProperty("damageDealt", JsonUtil.clean(windowDamageDealt));
        window.addProperty("damageTaken", JsonUtil.clean(windowDamageTaken));
        root.add("window", window);

        JsonObject retrieval = new JsonObject();
        retrieval.add("sum", JsonUtil.toArray(retrieveBuffer.sumCopy()));
        retrieval.addProperty("frames", retrieveBuffer.frameCount());
        root.add("retrieval", retrieval);

        root.add("history", history.toJson());
        return root;
    }

    private void load() {
        // With no file, or a null save path, every field keeps its default.
        if (saveFile == null || !Files.exists(saveFile)) return;
        try (Reader reader = Files.newBufferedReader(saveFile, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) return;

            try {
                // A missing or unknown mode value falls back to OPTIMIZE.
                mode = Mode.valueOf(root.get("mode").getAsString());
            } catch (Throwable t) {
                mode = Mode.OPTIMIZE;
            }
            // combatEnabled defaults to true when the key is absent.
            combatEnabled = !root.has("combatEnabled") || root.get("combatEnabled").getAsBoolean();
            attackRange = clampAttackRange(JsonUtil.getDouble(root.get("attackRange"), DEFAULT_ATTACK_RANGE));
            strategy.load(root.getAsJsonObject("learning"));

            JsonObject generationState = root.getAsJsonObject("generationState");
            if (generationState != null) {
                double[][] styles = JsonUtil.toDoubleMatrix(generationState.get("candidateStyles"));
                // The matrix is used only with exactly LAMBDA rows, and a row is copied only when
                // it has DIM values; other rows keep their zero-filled arrays.
                if (styles != null && styles.length == CmaesStrategy.LAMBDA) {
                    for (int k = 0; k < CmaesStrategy.LAMBDA; k++) {
                        if (styles[k] != null && styles[k].length == StateStyle.DIM) candidateStyles[k] = styles[k];
                    }
                }
                candidateBuffer.restore(
                    JsonUtil.toDoubleArray(generationState.get("candidateStyleSum")),
                    JsonUtil.getInt(generationState.get("candidateStyleFrames"), 0));
            }

            JsonObject window = root.getAsJsonObject("window");
            if (window != null) {
                // Negative saved counters are floored at 0.
                windowElapsed = Math.max(0, JsonUtil.getInt(window.get("elapsed"), 0));
                ticksSinceCombat = Math.max(0, JsonUtil.getInt(window.get("sinceCombat"), 0));
                windowDamageDealt = JsonUtil.getDouble(window.get("damageDealt"), 0.0);
                windowDamageTaken = JsonUtil.getDouble(window.get("damageTaken"), 0.0);
            }

            JsonObject retrieval = root.getAsJsonObject("retrieval");
            if (retrieval != null) {
                retrieveBuffer.restore(
                    JsonUtil.toDoubleArray(retrieval.get("sum")),
                    JsonUtil.getInt(retrieval.get("frames"), 0));
            }

            history.load(root.get("history"));
            PeldeDor.LOGGER.info("Loaded agent {} (generation {}, history {})", name, strategy.generation(), history.size());
        } catch (Throwable t) {
            PeldeDor.LOGGER.warn("Failed to load agent state from {}", saveFile, t);
        }
    }

    public static Path saveFileFor(String name) {
        // Resolves to the "peldedor" folder under the Fabric config directory, with the agent name
        // used unchanged as the file name.
        return FabricLoader.getInstance().getConfigDir()
            .resolve("peldedor").resolve(name + ".json");
    }
}
