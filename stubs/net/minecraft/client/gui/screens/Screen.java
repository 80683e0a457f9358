// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen: its widgets (children that take input, renderables that draw), the focused child, and
 * the input the game delivers (keys and typed characters to the focused child, clicks to the first
 * child under the mouse).
 */
public abstract class Screen implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** minecraft (set by init) */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean initialized;
    private List<String> deferredTooltip;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component getTitle() { return f_96539_; }

    /** init(minecraft, width, height): the first time builds the widgets, later rebuilds them. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!initialized) m_7856_(); else m_232761_();
        initialized = true;
    }

    /** resize(minecraft, width, height) */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: add the widgets. */
    protected void m_7856_() {}

    /** rebuildWidgets: drop every widget and the focus, then init again. */
    protected void m_232761_() {
        children.clear();
        renderables.clear();
        m_7522_(null);
        m_7856_();
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** removeWidget */
    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
    }

    /** children */
    public List<? extends GuiEventListener> m_6702_() { return children; }

    /** tick */
    public void m_86600_() {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
        graphics.record("background " + f_96543_ + "x" + f_96544_);
    }

    /** Plain: a widget's tooltip to draw after this frame's render. */
    public void setTooltipForNextRenderPass(List<String> lines) { deferredTooltip = lines; }

    /** Plain: render, then the tooltip a hovered widget asked for. */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        deferredTooltip = null;
        m_88315_(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) graphics.tooltip(deferredTooltip, mouseX, mouseY);
        deferredTooltip = null;
    }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** removed: the screen was replaced. */
    public void m_7861_() {}

    /** getFocused */
    public GuiEventListener m_7222_() { return focused; }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    /** keyPressed: Escape closes; else the focused child; Tab moves the focus. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 258) moveFocus(m_96638_() ? -1 : 1);
        return false;
    }

    private void moveFocus(int step) {
        List<GuiEventListener> targets = children.stream()
                .filter(child -> !(child instanceof AbstractWidget widget) || widget.f_93623_ && widget.f_93624_).toList();
        if (targets.isEmpty()) return;
        int index = targets.indexOf(focused);
        int next = index < 0 ? (step > 0 ? 0 : targets.size() - 1) : Math.floorMod(index + step, targets.size());
        m_7522_(targets.get(next));
    }

    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** mouseClicked: the first child that takes it gets the focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased (no widget here takes releases) */
    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged (no widget here takes drags) */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /** hasControlDown */
    public static boolean m_96637_() { return held(341) || held(345); }

    /** hasShiftDown */
    public static boolean m_96638_() { return held(340) || held(344); }

    /** hasAltDown */
    public static boolean m_96639_() { return held(342) || held(346); }

    private static boolean held(int key) { return InputConstants.m_84830_(1L, key); }
}
