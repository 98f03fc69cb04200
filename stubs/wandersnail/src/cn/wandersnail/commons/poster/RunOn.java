// Stand-in for cn.wandersnail.commons (not served): only what the Bluetooth stand-in and the app use.
package cn.wandersnail.commons.poster;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Thread mode for one observer method, overriding the manager's default. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOn {
    ThreadMode value();
}
