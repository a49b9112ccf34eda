/*
 * Connects a wrapper ControllerListener to the library listener interface through a dynamic proxy.
 * createProxy builds a proxy implementing type, and its Handler turns each controllerUpdate
 * argument into a wrapper event and forwards it. type and m_controllerUpdate must be loaded before
 * createProxy is called.
 */
package galtalix.media;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class ControllerListenerImpl{

   static Class type;
   static Method m_controllerUpdate;

   static void loadMethods() throws NoSuchMethodException
   {
     m_controllerUpdate = type.getMethod("controllerUpdate",new Class[]{ControllerEvent.type});
   }

   static class Handler implements InvocationHandler {
      ControllerListener instance;

      Handler(ControllerListener x) {
         instance = x;
         }

      public Object invoke(Object proxy, Method method, Object[] args){
         // Method.equals compares the declaring class, name and parameter types. Any other call on
         // the proxy is only written to standard error and answered with null.
         if (method.equals(m_controllerUpdate)){
            instance.controllerUpdate(ControllerEvent.create(args[0]));
            }
         else {
               System.err.println("ControllerListenerImpl.Handler.invoke to bad method");
               System.err.println("  got "+method);
               System.err.println("  seeking "+m_controllerUpdate);
            }
         return null;
        }
   }

   static Object createProxy(ControllerListener x){
      // Defines the proxy in type's own class loader so the library interface resolves from there.
      return Proxy.newProxyInstance(type.getClassLoader(),new Class[]{type},new Handler(x));
      }
}
