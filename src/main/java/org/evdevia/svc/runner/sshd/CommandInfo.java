/*
 * A command name paired with its help text, as listings return it.
 */
package org.evdevia.svc.runner.sshd;

public record CommandInfo(String name, String helpText) {
}
