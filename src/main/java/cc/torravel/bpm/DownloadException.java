/*
 * A checked exception that carries only a message string.
 */
package cc.torravel.bpm;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
