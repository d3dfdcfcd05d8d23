/*
 * Static helpers that pack a cid and a sid into one int uri and unpack it, and that turn a
 * separator-delimited string into integers.
 */
package com.yy.anka.io.rpc.parse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YYPUriParserUtil {

    private static final Logger logger = LoggerFactory.getLogger(YYPUriParserUtil.class);

	public static int parseSid(int uri) {
		// The sid is the low 8 bits and the cid the remaining higher bits. For uri 0x1234, sid is
		// 0x34 and cid is 0x12, and parseUri(0x34, 0x12) rebuilds 0x1234.
		return uri & 0x00ff;
	}
	
	public static int parseCid(int uri) {
		return uri >> 8;
	}
	
	public static int parseUri(int sid, int cid) {
		return (cid << 8) | sid;
	}

    /**
     * seperator is treated as a regex by String.split. Any non-integer piece, such as the x in
     * "3_x", makes the whole result null.
     */
    public static List<Integer> parseUriList(String strUris, String seperator) {
        if(strUris == null || "".equals(strUris.trim())) {
            return null;
        }
        String [] uris = strUris.split(seperator);
        if(uris == null || uris.length <= 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for(String struri: uris) {
            try {
                list.add(Integer.parseInt(struri));
            }catch (NumberFormatException e) {
                logger.debug("detected non-string value: " + struri);
                return null;
            }catch (Exception e) {
                logger.error("parse uri string to interge error, str: " + struri, e);
                return null;
            }
        }

        return list;
    }


}
