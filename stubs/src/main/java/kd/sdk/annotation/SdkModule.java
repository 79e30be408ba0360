// Stand-in for the platform SDK marker naming the module of a public type.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface SdkModule {

    String name();

    String desc();
}
