// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.damagesource;

/** A kind of damage, as read from data/<ns>/damage_type/<name>.json. */
public class DamageType {
    private final String msgId;
    private final float exhaustion;
    private final String scaling;

    public DamageType(String msgId, float exhaustion, String scaling) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
        this.scaling = scaling;
    }

    public DamageType(String msgId, float exhaustion) {
        this(msgId, exhaustion, "when_caused_by_living_non_player");
    }

    /** msgId */
    public String msgId() {
        return msgId;
    }

    /** exhaustion */
    public float exhaustion() {
        return exhaustion;
    }

    /** Plain: the scaling name from the json. */
    public String scaling() {
        return scaling;
    }

    @Override
    public String toString() {
        return "DamageType[" + msgId + "]";
    }
}
