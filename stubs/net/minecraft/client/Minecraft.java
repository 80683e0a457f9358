// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.ClasspathResources;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The client: one instance, driven on one thread by the host through the plain methods
 * (create, tick, renderFrame, key/mouse input, login/logout). Keys and clicks take the game's path:
 * with a screen open they go to the screen (after ScreenEvent.KeyPressed.Pre / KeyReleased.Pre),
 * without one they press the key mappings; InputEvent.Key is posted for every key.
 */
public class Minecraft {
    private static Minecraft instance;

    /** options */
    public final Options f_91066_;
    /** font */
    public final Font f_91062_ = new Font();
    /** screen: the open screen, or null in game */
    public Screen f_91080_;
    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** gameMode */
    public MultiPlayerGameMode f_91072_;

    private final Window window = new Window();
    private final ClasspathResources resources = new ClasspathResources("assets");
    private final SoundManager soundManager = new SoundManager();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Thread thread = Thread.currentThread();
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;

    private Minecraft() {
        this.f_91066_ = new Options();
        soundManager.reload(resources, resources.namespaces());
        ClientLanguage.install(resources, resources.namespaces());
    }

    /** Plain: makes the client (the new getInstance) with its game folder. */
    public static Minecraft create(Path gameDirectory) {
        InputConstants.releaseAll();
        instance = new Minecraft();
        return instance;
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** setScreen: the old screen is told it was removed, the new one is initialised. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** isPaused: a pause screen is open in this single-player game. */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_() && f_91073_ != null; }

    /** isWindowActive: the window always has the focus here. */
    public boolean m_91302_() { return true; }

    /** isSameThread */
    public boolean m_18695_() { return Thread.currentThread() == thread; }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getResourceManager */
    public ResourceManager m_91098_() { return resources; }

    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }

    /** Plain: resizes the window; the open screen lays itself out again. */
    public void resize(int width, int height, int guiScale) {
        window.resize(width, height, guiScale);
        if (f_91080_ != null) f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
    }

    // ---- resources ----

    /** Plain: listeners (from RegisterClientReloadListenersEvent) run on each reload. */
    public void addReloadListeners(Collection<? extends PreparableReloadListener> listeners) {
        reloadListeners.addAll(listeners);
    }

    /** Plain: rescan the resources, reload the sounds and language, then run every reload listener. */
    public void reloadResources() {
        resources.reload();
        soundManager.reload(resources, resources.namespaces());
        ClientLanguage.install(resources, resources.namespaces());
        for (PreparableReloadListener listener : List.copyOf(reloadListeners)) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.m_6213_(resources);
        }
    }

    // ---- joining and leaving ----

    /** Plain: joins a world as profile: a client level, the local player, game mode; no screen. */
    public LocalPlayer login(GameProfile profile, RegistryAccess registries) {
        f_91073_ = new ClientLevel(Level.f_46428_, registries);
        f_91074_ = new LocalPlayer(f_91073_, profile);
        f_91073_.m_6907_().add(f_91074_);
        f_91072_ = new MultiPlayerGameMode();
        m_91152_(null);
        return f_91074_;
    }

    /** Plain: leaves the world (ClientPlayerNetworkEvent.LoggingOut), closing any screen. */
    public void logout() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
    }

    // ---- the loop ----

    /** Plain: one client tick: ClientTickEvent START, screen tick, level tick (unless paused), END. */
    public void tick() {
        ForgeHooks.onClientTick(TickEvent.Phase.START);
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91073_ != null && !m_91104_()) f_91073_.tick();
        ForgeHooks.onClientTick(TickEvent.Phase.END);
    }

    /** Plain: draws a frame with partial tick 0; see {@link #renderFrame(float)}. */
    public GuiGraphics renderFrame() { return renderFrame(0.0F); }

    /**
     * Plain: draws a frame into a new recording GuiGraphics: in game the HUD (RenderGuiEvent.Post),
     * unless F1 hid it while no screen is open; then the open screen with its tooltip.
     */
    public GuiGraphics renderFrame(float partialTick) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91074_ != null && f_91073_ != null && (!f_91066_.f_92062_ || f_91080_ != null)) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, partialTick));
        }
        if (f_91080_ != null) f_91080_.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, partialTick);
        return graphics;
    }

    // ---- keyboard ----

    /** Plain: a key goes down (GLFW key code). */
    public void keyPress(int key) { keyEvent(key, 0, 1); }

    /** Plain: a held key repeats. */
    public void keyRepeat(int key) { keyEvent(key, 0, 2); }

    /** Plain: a key comes up. */
    public void keyRelease(int key) { keyEvent(key, 0, 0); }

    /** Plain: the keyboard callback (action: 1 press, 0 release, 2 repeat). */
    public void keyEvent(int key, int scanCode, int action) {
        if (action == 1) InputConstants.setHeld(key, true);
        else if (action == 0) InputConstants.setHeld(key, false);
        int modifiers = modifiers();
        Screen screen = f_91080_;
        if (screen != null) {
            if (action != 0) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers))) {
                    screen.m_7933_(key, scanCode, modifiers);
                }
            } else {
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers));
            }
        }
        if (action != 0 && screen == null) {
            if (key == 256) {
                if (action == 1 && f_91073_ != null) m_91152_(new PauseScreen(true));
            } else {
                if (key == 290 && action == 1) f_91066_.f_92062_ = !f_91066_.f_92062_;
                // A held key's repeats click its mappings again, as in the game.
                KeyMapping.click(InputConstants.m_84827_(key, scanCode));
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** Plain: a character is typed (after its key press); it goes to the open screen. */
    public void charTyped(char character) {
        if (f_91080_ != null) f_91080_.m_5534_(character, modifiers());
    }

    /** Plain: types each character of text. */
    public void type(String text) {
        for (char character : text.toCharArray()) charTyped(character);
    }

    private static int modifiers() {
        int modifiers = 0;
        if (Screen.m_96638_()) modifiers |= 1;
        if (Screen.m_96637_()) modifiers |= 2;
        if (Screen.m_96639_()) modifiers |= 4;
        return modifiers;
    }

    // ---- mouse (GUI-scaled coordinates) ----

    /** Plain: the mouse moves; with a button held the screen gets a drag. */
    public void mouseMove(double x, double y) {
        double dragX = x - mouseX;
        double dragY = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (f_91080_ != null && heldButton != -1) f_91080_.m_7979_(x, y, heldButton, dragX, dragY);
    }

    /** Plain: a mouse button goes down at x, y (0 left, 1 right, 2 middle). */
    public void mousePress(double x, double y, int button) {
        mouseMove(x, y);
        heldButton = button;
        if (f_91080_ != null) {
            f_91080_.m_6375_(x, y, button);
        } else {
            KeyMapping.click(InputConstants.Type.MOUSE.m_84895_(button));
        }
    }

    /** Plain: a mouse button comes up at x, y. */
    public void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        heldButton = -1;
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
    }

    /** Plain: a left click at x, y (press then release). */
    public void click(double x, double y) {
        mousePress(x, y, 0);
        mouseRelease(x, y, 0);
    }

    /** Plain: where the mouse is. */
    public double mouseX() { return mouseX; }

    public double mouseY() { return mouseY; }
}
