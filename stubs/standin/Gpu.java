/*
 * Stand-in for the device's GPU: a GL10 whose extension and vendor strings are the input.
 * Every other GL call does nothing.
 */
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Gpu
{
    public static GL10 create(final String extensions, final String vendor)
    {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                if (method.getName().equals("glGetString"))
                    return ((Integer) args[0]) == GL10.GL_EXTENSIONS ? extensions
                        : ((Integer) args[0]) == GL10.GL_VENDOR ? vendor : "";
                return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            });
    }
}
