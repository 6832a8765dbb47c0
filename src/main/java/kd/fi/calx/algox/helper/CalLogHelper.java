/*
 * Writes a title and its content as one info-level entry through this class's logger.
 */
package kd.fi.calx.algox.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalLogHelper {

    private static final Log logger = LogFactory.getLog(CalLogHelper.class);

    public static void alwaysPrintLog(String title, String content) {
        logger.info("{}: {}", title, content);
    }
}
