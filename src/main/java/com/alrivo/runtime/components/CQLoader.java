package com.alrivo.runtime.components;

/**
 * Defines the classes generated for one component from their byte code, on top of a parent loader
 * that resolves the types they refer to.
 */
public class CQLoader extends ClassLoader
{
    public CQLoader(ClassLoader parent)
    {
        super(parent);
    }

    /**
     * @return the class defined by the byte code, or null when there is none
     */
    public Class<?> loadByteCode(byte[] byteCode)
    {
        // Without byte code there is no class to define, so null is returned.
        if (byteCode == null)
            return null;
        // A null name lets defineClass take the name from the byte code; defining the same class
        // twice in one loader throws LinkageError.
        return defineClass(null, byteCode, 0, byteCode.length);
    }
}
