// Test helper: a GL that draws nothing but answers like a working GL ES 2.0 (shaders compile, programs link, every new object gets an id).
package testsupport;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class FakeGL {
    /**
     * The last id handed out, shared by every call that returns an int, so ids run 1, 2, 3 across
     * all objects.
     */
    static int ids;

    /** Implements GL20 and, for the Android backend, GL10. */
    public static final GL20 GL = (GL20) Proxy.newProxyInstance(FakeGL.class.getClassLoader(), new Class<?>[] { GL10.class, GL20.class }, (proxy, method, args) -> {
        String name = method.getName();
        // Only GL_VERSION gets a version string; every other string query gets "".
        if (name.equals("glGetString"))
            return ((Integer) args[0]) == GL20.GL_VERSION ? "OpenGL ES 2.0 fake" : "";
        // Compile and link status queries report 1 (success); any other shader or program
        // parameter reads 0.
        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer)
            ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
        // Every integer query, such as a size limit, reads 4096.
        if (name.equals("glGetIntegerv") && args[1] instanceof IntBuffer)
            ((IntBuffer) args[1]).put(0, 4096);
        if (name.equals("glCheckFramebufferStatus"))
            return GL20.GL_FRAMEBUFFER_COMPLETE;
        Class<?> type = method.getReturnType();
        // Any other int-returning call gets the next id; booleans give false, floats 0, strings
        // "", and void or object calls null.
        return type == int.class ? ++ids : type == boolean.class ? false : type == float.class ? 0f : type == String.class ? "" : null;
    });
}
