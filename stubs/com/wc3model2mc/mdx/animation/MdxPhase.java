// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.mdx.animation;

/** Which part of an effect's playback is running. */
public enum MdxPhase {
    /** The birth animation, before the main one. */
    BIRTH,
    /** The main animation (looping or held). */
    MAIN,
    /** The ending (death) animation, after which the effect is removed. */
    DEATH
}
