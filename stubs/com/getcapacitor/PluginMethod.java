// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Markiert die Methoden, die der Web-Teil rufen darf */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
