package driver.insoftdev.androidpassenger.serverQuery.base;

/**
 * Сообщать об ошибках
 *
 */
public class SQError {
    // Никакой ошибки нет, все отлично
    public static String NoErr = "Nothing to do here, move along";

}
