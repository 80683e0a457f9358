// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.damagesource;

/** A kind of damage, as read from data/<ns>/damage_type/<name>.json. */
public class DamageType {
    private final String msgId;

    public DamageType(String msgId, float exhaustion, String scaling) {
        this.msgId = msgId;
    }

    public DamageType(String msgId, float exhaustion) {
        this(msgId, exhaustion, "when_caused_by_living_non_player");
    }

    /** msgId */
    public String msgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "DamageType[" + msgId + "]";
    }
}
