// Stand-in for AndroidX's androidx.annotation.Keep (served only by Google's repository): a marker, no behaviour.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
