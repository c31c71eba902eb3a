// Tests the desktop boot chain without a window: MainGame on the desktop platform, under libGDX's headless backend with a GL that only answers, reaches the splash screen.
package com.taltavik.newgameproject.desktop;

import static org.junit.Assert.assertTrue;

import app.data.MainGame;
import app.game.GameManager;
import app.menu.levelselect.SplashScreen;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import org.junit.Test;

public class DesktopBootTest {
    static int ids;
    /** Shaders compile, programs link, every new GL object gets an id; the rest does nothing. */
    static final GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, method, args) -> {
        String name = method.getName();
        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer)
            ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
        if (name.equals("glGetIntegerv") && args[1] instanceof IntBuffer)
            ((IntBuffer) args[1]).put(0, 4096);
        if (name.equals("glCheckFramebufferStatus"))
            return GL20.GL_FRAMEBUFFER_COMPLETE;
        Class<?> type = method.getReturnType();
        return type == int.class ? ++ids : type == boolean.class ? false : type == float.class ? 0f : type == String.class ? "" : null;
    });

    @Test
    public void theDesktopStartReachesTheSplashScreen() throws Exception {
        final MainGame game = new MainGame(new DesktopPlatform());
        Gdx.gl = Gdx.gl20 = gl;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = java.nio.file.Files.createTempDirectory("prefs").toString() + "/";
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {
            public void create() {
                DesktopFiles.install();
                game.create();
            }

            public void render() {
                game.render();
            }
        }, config);
        for (int i = 0; i < 200 && !(GameManager.currentScreen instanceof SplashScreen); i++)
            Thread.sleep(50);
        app.exit();
        assertTrue("first screen: " + GameManager.currentScreen, GameManager.currentScreen instanceof SplashScreen);
    }
}
