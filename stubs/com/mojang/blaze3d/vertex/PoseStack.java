// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): plain replacement so the mod can run here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D poses (translation and scale), enough to place what the GUI draws. */
public final class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] pose = {0, 0, 1, 1};

    /** pushPose */
    public void m_85836_() { stack.push(pose.clone()); }

    /** popPose */
    public void m_85849_() { pose = stack.pop(); }

    /** translate(x, y, z) */
    public void m_252880_(float x, float y, float z) {
        pose[0] += pose[2] * x;
        pose[1] += pose[3] * y;
    }

    /** scale(x, y, z) */
    public void m_85841_(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    /** Plain: x on screen of a point drawn at x. */
    public double x(double x) { return pose[0] + pose[2] * x; }

    /** Plain: y on screen of a point drawn at y. */
    public double y(double y) { return pose[1] + pose[3] * y; }

    /** Plain: the current horizontal scale. */
    public double scale() { return pose[2]; }
}
