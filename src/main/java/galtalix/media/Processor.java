/*
 * Wraps a processor object reached by reflection: loadMethods resolves six instance methods on the
 * class in type, and each public method invokes one on the held instance. The no-argument calls
 * share the private invoke helper, which turns reflection failures into RuntimeException.
 * addControllerListener and getDataOutput invoke directly, because they pass a proxy or unwrap a
 * specific target exception.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Processor extends Controller {

   static Class type;

   static Method m_addControllerListener;
   static Method m_realize;
   static Method m_getState;
   static Method m_start;
   static Method m_getDataOutput;
   static Method m_close;

   static void loadMethods() throws NoSuchMethodException
      {
      // ControllerListenerImpl.type must be loaded before this lookup, since it is the parameter
      // type.
      m_addControllerListener = type.getMethod("addControllerListener",
            new Class[]{ControllerListenerImpl.type});
      m_realize = type.getMethod("realize",MediaLoader.no_parms);
      m_getState = type.getMethod("getState",MediaLoader.no_parms);
      m_start = type.getMethod("start",MediaLoader.no_parms);
      m_getDataOutput = type.getMethod("getDataOutput",MediaLoader.no_parms);
      m_close = type.getMethod("close",MediaLoader.no_parms);
      }

   Processor(Object x) { super(x); }

   public void addControllerListener(ControllerListener listener)
      {
      try {
         // The listener goes through ControllerListenerImpl.createProxy, because the looked-up
         // method takes ControllerListenerImpl.type rather than ControllerListener.
         m_addControllerListener.invoke(instance,
               new Object[]{ControllerListenerImpl.createProxy(listener)});
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }

   public void realize()
      {
      invoke(m_realize);
      }

   public int getState()
      {
      // invoke returns the int result boxed as Integer, so it is unboxed here.
      return ((Integer)invoke(m_getState)).intValue();
      }

   public void start()
      {
      invoke(m_start);
      }

   public DataSource getDataOutput() throws NotRealizedError
      {
      try {
         return DataSource.create(m_getDataOutput.invoke(instance,MediaLoader.no_args));
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         {
         Throwable t = e.getTargetException();
         // A target error of the type in NotRealizedError.type is rewrapped as the
         // NotRealizedError that getDataOutput declares; anything else becomes a RuntimeException.
         if (NotRealizedError.type.isInstance(t))
            throw new NotRealizedError(t);
         throw new RuntimeException(e);
         }
      }

   public void close()
      {
      invoke(m_close);
      }

   /**
    * realize, getState, start and close all call this helper. It calls m with no arguments on the
    * held instance and wraps either reflection failure in a RuntimeException.
    */
   private Object invoke(Method m)
      {
      try {
         return m.invoke(instance,MediaLoader.no_args);
         }
      catch(IllegalAccessException e)
         { throw new RuntimeException(e); }
      catch(InvocationTargetException e)
         { throw new RuntimeException(e); }
      }
}
