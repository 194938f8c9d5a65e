// Stand-in for the SDK's kd.sdk.annotation.SdkDeprecated (marks SDK members that are deprecated).
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
