// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A rectangle on a screen with a message, hover, focus, active and visible flags and a tooltip. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    /** isHovered (set while rendering) */
    protected boolean f_93622_;
    /** active: takes clicks and keys */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = inside(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
        Minecraft minecraft = Minecraft.m_91087_();
        if (tooltip != null && f_93622_ && minecraft != null && minecraft.f_91080_ != null) {
            minecraft.f_91080_.setTooltipForNextRenderPass(tooltip.lines());
        }
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** getX */
    public int m_252754_() { return x; }
    /** getY */
    public int m_252907_() { return y; }
    /** setX */
    public void m_252865_(int x) { this.x = x; }
    /** setY */
    public void m_253211_(int y) { this.y = y; }
    /** getWidth */
    public int m_5711_() { return f_93618_; }
    public int getHeight() { return f_93619_; }
    /** getMessage */
    public Component m_6035_() { return message; }
    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    /** createNarrationMessage */
    protected MutableComponent m_5646_() { return Component.m_237113_(message.getString()); }

    /** Plain: what a screen reader would say for it. */
    public String narration() { return m_5646_().getString(); }

    /** isHoveredOrFocused */
    public boolean m_198029_() { return f_93622_ || focused; }

    /** isFocused */
    public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !inside(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    /** onClick: a left click landed on it. */
    public void onClick(double mouseX, double mouseY) {}

    protected boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    protected String describe(String kind, String text) {
        return kind + " \"" + text + "\" " + x + "," + y + " " + f_93618_ + "x" + f_93619_
                + (f_93623_ ? "" : " inactive") + (f_93622_ ? " hovered" : "") + (focused ? " focused" : "");
    }
}
