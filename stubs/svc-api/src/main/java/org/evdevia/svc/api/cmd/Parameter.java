// Stand-in for the service runner's API: a command option, with or without a value.
package org.evdevia.svc.api.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
	String[] names();

	/**
	 * Left at this value, the option takes a value; otherwise it is a flag giving this value.
	 */
	String presentValue() default "org.evdevia.svc.api.cmd.unspecified.parameter";

	String absentValue();
}
