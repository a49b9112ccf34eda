/*
 * Event wrapper that ControllerEvent.create returns when the library event matches type; it adds
 * no members.
 */
package galtalix.media;

public class RealizeCompleteEvent extends ControllerEvent
    {

      static Class type;
      static void loadMethods() throws NoSuchMethodException {}

      RealizeCompleteEvent(Object inst)
         { super(inst); }

    }
