// Stand-in for the mojo library's connection error: the device's build provides the real one.
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
}
