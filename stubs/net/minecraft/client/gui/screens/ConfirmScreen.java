// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A yes/no question; the answer goes to the callback (Escape answers no). */
public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    protected final Component yesButton;
    protected final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        // The Yes and No labels are fixed literal text in this stub, where the game's screen uses
        // its translated yes and no texts.
        this(callback, title, message, Component.m_237113_("Yes"), Component.m_237113_("No"));
    }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yes;
        this.noButton = no;
    }

    @Override
    protected void m_7856_() {
        int y = Math.min(f_96544_ / 6 + 96, f_96544_ - 24);
        m_142416_(Button.m_253074_(yesButton, button -> callback.accept(true)).m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(noButton, button -> callback.accept(false)).m_252987_(f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        String title = f_96539_.getString();
        graphics.m_280488_(f_96547_, title, (f_96543_ - f_96547_.m_92895_(title)) / 2, 70, 0xFFFFFF);
        // The message is drawn as one centred line here, while the game's screen wraps it over
        // several lines to fit the width.
        String text = message.getString();
        graphics.m_280488_(f_96547_, text, (f_96543_ - f_96547_.m_92895_(text)) / 2, 90, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6913_() { return false; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
