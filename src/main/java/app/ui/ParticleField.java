/*
 * Simulates twelve particles in groups of three and each frame writes them into flat float arrays
 * for drawing. updateParticles turns camera-rotated offsets into drift and recycles particles that
 * leave the field through respawnParticle. It then sorts them by particleScale and writes four
 * floats per particle to vertexData, vertexAttributes and vertexBounds in that order. Every random
 * choice comes from hashToUnit keyed by slot, particleCycle and a salt, so a particle's shape
 * stays fixed until its cycle changes. groupCount must be at least 1, or group indexes go
 * negative, and layerIndices must be non-empty for its floorMod.
 */
package app.ui;

import org.json.JSONObject;

public final class ParticleField {
    private static final int PARTICLES_PER_GROUP = 3;
    private static final int SPAWN_SAFETY_FRAMES = 4;
    private static final int PARTICLE_CAPACITY = 12;
    private static final int FLOATS_PER_PARTICLE = 4;
    private static final double CLEAR_DISTANCE = 2.5;
    private static final float PARTICLE_MARGIN = 0.002f;
    private static final float NEAR_PLANE_FLOOR = 10.0f;
    private static final double IN_APERTURE_SPAWN_SHARE = 0.6;

    private static final int ATTR_TRAIL_RELEASE_PROB = 6;

    public final float[] vertexData = new float[48];
    public final float[] vertexAttributes = new float[48];
    public final float[] vertexBounds = new float[48];
    public final int[] particleIds = new int[12];
    public final double[] particleX = new double[12];
    public final double[] particleTop = new double[12];
    public final double[] particleScale = new double[12];
    public final double[] particleLength = new double[12];
    public final double[] particleSpread = new double[12];
    public final double[] particleAge = new double[12];
    public final double[] particleLifetime = new double[12];
    public final int[] particleCycle = new int[12];
    public final int[] particleLayer = new int[12];
    public final int[] particleOrder = new int[12];
    public final boolean[] particleFading = new boolean[12];
    public final boolean[] particleRespawned = new boolean[12];
    public boolean initialized;
    public boolean resetPending;
    public JSONObject config;
    public int groupCount;
    public double lastOffsetX;
    public double lastOffsetY;
    public float[] layerScales;
    public int[] layerIndices;
    public final float[][] layerParams = new float[4][7];
    public final float[] scratchPoint = new float[3];
    public final float[] scratchScreen = new float[2];
    public double lastTime = Double.NaN;

    /**
     * Mixes slot, cycle and salt with multiply and xor-shift steps, then reads the 32 bits
     * unsigned and divides by 2^32, giving [0, 1). All-zero bits map to 0.0 and 0xFFFFFFFF to
     * 4294967295 / 4294967296, just under 1. Equal arguments always give equal results, and index
     * + 1 keeps slot 0 from zeroing its term.
     */
    public static double hashToUnit(int index, int cycle, int salt) {
        // Java binds * tighter than ^, so this xors three separate products.
        int value = (index + 1) * (-1640531535) ^ cycle * (-2048144789) ^ salt * (-1028477387);
        value = (value ^ (value >>> 16)) * (-2048144789);
        value = (value ^ (value >>> 13)) * (-1028477387);
        value = value ^ (value >>> 16);
        return (((long) value) & 0xFFFFFFFFL) / ((double) (1L << 32));
    }

    /**
     * Clamps x's position between the edges to [0, 1] and applies t²(3 − 2t). For edges 0 and 0.03
     * and x = 0.015, t = 0.5 and the result is 0.5. Passing the edges reversed gives a falling
     * curve.
     */
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Rebuilds slot i from its current particleCycle, so callers bump the cycle first to get a new
     * shape. Salts 1 to 5 drive length, spread, lateral centre, depth and slope. With initial
     * false, hDx and hDy choose an entry edge; with initial true the hashed place is kept and the
     * age skips the fade-in. topBranchAdd is added to particleTop, and updateParticles subtracts
     * the same aspect when it projects.
     */
    public final void respawnParticle(int i, float topBranchAdd, double hDx, double hDy, boolean initial) {
        int group = Math.min(groupCount - 1, i / PARTICLES_PER_GROUP);
        int iter = particleCycle[i];
        float[] params = layerParams[group];
        double depthScale = (double) params[0];
        double jitter = hashToUnit(i, iter, 1);
        // floorMod keeps the index non-negative when a starting cycle taken from a negative offset
        // makes i + iter negative.
        particleLayer[i] = layerIndices[Math.floorMod(i + iter, layerIndices.length)];

        float minLength = params[1];
        double lengthRange = params[2] - minLength;
        double length = (minLength + hashToUnit(i, iter, 2) * lengthRange) * depthScale;
        particleLength[i] = length;

        double layerScale = (double) layerScales[particleLayer[i]];
        double baseLength = length / layerScale;
        double baseFade = (0.96 + hashToUnit(i, iter, 3) * 0.08) * baseLength;
        particleSpread[i] = baseFade;

        // Each particle lies within ±0.24 × depthScale of its lane, and the lane is (i mod 3 − 1)
        // × params[5] × depthScale; e.g. i = 5 is in lane +1 and i = 3 in lane −1.
        double center = (jitter - 0.5) * depthScale * 0.48 + (i % PARTICLES_PER_GROUP - 1) * params[5] * depthScale;
        particleX[i] = center;

        double scale = (0.82 + hashToUnit(i, iter, 4) * 0.36) * depthScale;
        particleScale[i] = scale;

        if (!initial) {
            // Re-enter on the side the field drifts in from, or far back when depth is shrinking
            if (Math.abs(hDx) > Math.abs(hDy) * IN_APERTURE_SPAWN_SHARE && Math.abs(hDx) > 1.0E-9) {
                // Puts the particle just past the edge opposite the drift, at the exact distance
                // updateParticles tests. With dx > 0 it sits at −edge and is not flagged again
                // until it crosses +edge.
                particleX[i] = -Math.copySign(CLEAR_DISTANCE * depthScale + particleLength[i], hDx);
            } else if (hDy < 0.0) {
                particleScale[i] = 2.8 * depthScale;
            }
        }

        float angleDeg = params[3];
        double angleRangeDeg = params[4] - angleDeg;
        double angleJitter = hashToUnit(i, iter, 5);
        double slopeRad = Math.toRadians(angleDeg + angleJitter * angleRangeDeg);

        double depth = particleScale[i];
        // The second term is a floor: with depthScale 1 and spread 1 it is 0.025 + 1.04 = 1.065,
        // which keeps the lower edge (top − spread) above zero even for a shallow hashed slope.
        particleTop[i] = Math.max(Math.tan(slopeRad) * depth, depthScale * 0.025 + particleSpread[i] * 1.04) + topBranchAdd;
        // An age of 4 already passes the 3-second trail ramp, so initial spawns show at full
        // strength at once, while recycled ones start at 0.
        particleAge[i] = initial ? SPAWN_SAFETY_FRAMES : 0.0;
        particleIds[i] = iter * PARTICLE_CAPACITY + i;
    }

    /**
     * Runs once per frame. leftX and leftY are rotated by camera[0] and camera[1] into sideways
     * and forward offsets. The change since the last frame moves particles the opposite way, x by
     * the sideways change and particleScale by the forward change. fadeFactor scales both how many
     * particles show and the overall ramp.
     */
    public final void updateParticles(
            double timeSeconds,
            double leftX,
            double leftY,
            ProjectionHelper renderer,
            float[] camera,
            float aspect,
            float fadeFactor) {
        double rightZ = camera[1];
        double upRightX = camera[0];

        // Camera-relative forward and sideways offsets
        double depthOffset = rightZ * leftY + upRightX * leftX;
        double horizontalOffset = rightZ * leftX - upRightX * leftY;
        // A pause or a clock going backwards advances ages and fades by at most 0.1 s per frame,
        // and the first frame uses 0 because lastTime starts as NaN.
        double deltaTime = Double.isNaN(lastTime) ? 0.0 : Math.max(0.0, Math.min(0.1, timeSeconds - lastTime));

        if (!initialized) {
            for (int i = 0; i < PARTICLE_CAPACITY; i++) {
                int group = Math.min(groupCount - 1, i / PARTICLES_PER_GROUP);
                particleCycle[i] = (int) Math.floor((horizontalOffset + depthOffset) / (layerParams[group][0] * 4.0f));
                respawnParticle(i, aspect, 0.0, 0.0, true);

                float[] initParams = layerParams[Math.min(groupCount - 1, i / PARTICLES_PER_GROUP)];
                double offset = initParams[0] * initParams[5] * 2.0f;
                // Wraps the sideways offset to the nearest multiple of twice the lane spacing.
                // With period 2 and offset 5.3, floor(2.65 + 0.5) = 3, so 5.3 − 6 = −0.7 and x
                // gains 0.7, lining the lanes up with the offset.
                double shifted = horizontalOffset - Math.floor(horizontalOffset / offset + 0.5) * offset;
                particleX[i] -= shifted;
                particleFading[i] = false;
            }
            initialized = true;
            // Seeding the last offsets makes the first frame's dx and dy zero, so the starting
            // layout is not shifted by the whole offset.
            lastOffsetX = horizontalOffset;
            lastOffsetY = depthOffset;
        }
        // Rebases to the current offsets so a jump between frames moves nothing this frame.
        if (resetPending) {
            lastOffsetX = horizontalOffset;
            lastOffsetY = depthOffset;
            resetPending = false;
        }

        double dx = -(horizontalOffset - lastOffsetX);
        double dy = -(depthOffset - lastOffsetY);
        lastOffsetX = horizontalOffset;
        lastOffsetY = depthOffset;
        lastTime = timeSeconds;

        for (int i = 0; i < PARTICLE_CAPACITY; i++) {
            particleX[i] += dx;
            particleScale[i] += dy;
            particleAge[i] += deltaTime;

            // A fade lasts 1.4 s. Opacity falls to 0 over the first 0.7 s, the slot is rebuilt
            // once with the next cycle at that zero point, then opacity rises back to 1;
            // particleRespawned stops a second rebuild.
            if (particleFading[i]) {
                particleLifetime[i] += deltaTime;
                if (particleLifetime[i] >= 0.7 && !particleRespawned[i]) {
                    particleCycle[i] += 1;
                    respawnParticle(i, aspect, 0.0, 0.0, true);
                    particleRespawned[i] = true;
                }
                if (particleLifetime[i] >= 0.7 + 0.7) {
                    particleFading[i] = false;
                }
            }

            int group = Math.min(groupCount - 1, i / PARTICLES_PER_GROUP);
            double depthBand = layerParams[group][0];
            double topOffset = CLEAR_DISTANCE * depthBand + particleLength[i];

            // Only the edge the field is moving towards counts, so a particle just placed at the
            // far edge is kept. Depth outside 0.1 to 3.6 times the band recycles it either way.
            // Fading particles wait for their own rebuild.
            boolean outOfBounds = (particleX[i] > topOffset && dx > 0.0)
                    || (particleX[i] < -topOffset && dx < 0.0)
                    || particleScale[i] < depthBand * 0.1
                    || particleScale[i] > depthBand * 3.6;

            if (outOfBounds && !particleFading[i]) {
                particleCycle[i] += 1;
                respawnParticle(i, aspect, dx, dy, false);
            }
            particleOrder[i] = i;
        }

        // Insertion sort by depth
        for (int i = 1; i < PARTICLE_CAPACITY; i++) {
            int cursor = particleOrder[i];
            int j = i - 1;
            while (j >= 0 && particleScale[particleOrder[j]] > particleScale[cursor]) {
                particleOrder[j + 1] = particleOrder[j];
                j--;
            }
            particleOrder[j + 1] = cursor;
        }

        int vertexWriteIndex = 0;
        for (int order = 0; order < PARTICLE_CAPACITY; order++) {
            int i = particleOrder[order];
            // vertexWriteIndex advances on every pass, so output slot k holds the k-th particle in
            // ascending particleScale, and all twelve slots are written each frame.
            int base = vertexWriteIndex * FLOATS_PER_PARTICLE;

            int group = Math.min(groupCount - 1, i / PARTICLES_PER_GROUP);
            double depthBand = layerParams[group][0];

            double snow;
            // Slots past groupCount × 3 get 0 and so zero opacity. Otherwise the capped
            // probability meets a hashed per-cycle threshold through a step 0.24 wide; e.g.
            // threshold 0.4 gives 0.5 at probability 0.4 and 1 from 0.52 up.
            if (i < groupCount * PARTICLES_PER_GROUP) {
                double breakProbability = Math.min(1.0f, layerParams[group][ATTR_TRAIL_RELEASE_PROB] * fadeFactor);
                double threshold = hashToUnit(i, particleCycle[i], 6);
                snow = smoothstep(threshold - 0.12, threshold + 0.12, breakProbability);
            } else {
                snow = 0.0;
            }

            double trailFactor = smoothstep(0.0, 0.03, fadeFactor)
                    * smoothstep(0.0, 3.0, particleAge[i]);
            double end = depthBand * 2.2;
            double depthStart = depthBand * 3.6;
            // Full visibility up to 2.2 × depthBand and none from 3.6. A particle at 2.8 has t ≈
            // 0.43 and visibility about 0.61.
            double depthVisibility = 1.0 - smoothstep(end, depthStart, particleScale[i]);
            double opacity = trailFactor * depthVisibility * snow;

            if (particleFading[i]) {
                double lifetime = particleLifetime[i];
                double holdEnd = 0.7;
                double fadeIn = lifetime < holdEnd ? 1.0 - smoothstep(0.0, holdEnd, lifetime) : smoothstep(holdEnd, holdEnd + holdEnd, lifetime);
                opacity *= fadeIn;
            }

            vertexData[base] = (float) particleX[i];
            vertexData[base + 1] = (float) particleTop[i];
            vertexData[base + 2] = (float) particleScale[i];
            vertexData[base + 3] = (float) particleLength[i];

            vertexAttributes[base] = (float) particleLayer[i];
            vertexAttributes[base + 1] = (float) particleSpread[i];
            vertexAttributes[base + 2] = hashToUnit(i, particleCycle[i], 7) > 0.5 ? -1.0f : 1.0f;
            vertexAttributes[base + 3] = (float) opacity;

            float minX = NEAR_PLANE_FLOOR;
            float minY = NEAR_PLANE_FLOOR;
            float maxX = -NEAR_PLANE_FLOOR;
            float maxY = -NEAR_PLANE_FLOOR;

            // Project the four corners to get the screen-space bounds
            for (int corner = 0; corner < FLOATS_PER_PARTICLE; corner++) {
                double cornerX = particleX[i] + ((corner & 1) == 0 ? -particleLength[i] : particleLength[i]);
                double depth = particleScale[i];
                scratchPoint[0] = (float) (camera[0] * depth + camera[1] * cornerX);
                scratchPoint[1] = (float) (particleTop[i] - aspect + ((corner & 2) == 0 ? -particleSpread[i] : particleSpread[i]));
                scratchPoint[2] = (float) (camera[1] * depth + -camera[0] * cornerX);
                renderer.project(scratchPoint, scratchScreen);
                // Maps the −1 to 1 projected range to 0 to 1, the range the off-screen test below
                // uses.
                float screenX = scratchScreen[0] * 0.5f + 0.5f;
                float screenY = scratchScreen[1] * 0.5f + 0.5f;
                minX = Math.min(minX, screenX);
                maxX = Math.max(maxX, screenX);
                minY = Math.min(minY, screenY);
                maxY = Math.max(maxY, screenY);
            }

            vertexBounds[base] = minX - PARTICLE_MARGIN;
            vertexBounds[base + 1] = minY - PARTICLE_MARGIN;
            vertexBounds[base + 2] = maxX + PARTICLE_MARGIN;
            vertexBounds[base + 3] = maxY + PARTICLE_MARGIN;

            // Uses the unpadded extremes: a box wholly outside 0 to 1 on either axis gets zero
            // opacity but keeps its slot.
            if (maxX < 0.0f || minX > 1.0f || maxY < 0.0f || minY > 1.0f) {
                vertexAttributes[base + 3] = 0.0f;
            }
            vertexWriteIndex++;
        }
    }
}
