/*
 * Callback that gets controller events as wrapper objects; ControllerListenerImpl adapts it to the
 * library listener.
 */
package galtalix.media;

public interface ControllerListener
   {
   public void controllerUpdate(ControllerEvent ev);
   }
