// Stand-in for cn.wandersnail.commons (not served): only what the Bluetooth stand-in and the app use.
package cn.wandersnail.commons.observer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an observer method that receives events when the manager requires the annotation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Observe {
}
