/*
 * Parses a JSON "data" object into three lists of WAVoMostRead entries: most read, most commented
 * and most shared. Each list comes from its own array and is built by parseArray.
 */
package ch.garnefen.watson.model.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAVoElementMostReadBox {
    public ArrayList<WAVoMostRead> mostRead;
    public ArrayList<WAVoMostRead> mostCommented;
    public ArrayList<WAVoMostRead> mostShared;

	public static WAVoElementMostReadBox jsonToVo(JSONObject jsonObject) {
		if (null == jsonObject) { return null; }
		WAVoElementMostReadBox vo = new WAVoElementMostReadBox();

        // getJSONObject and getJSONArray throw when a key is missing, and the catch stops further
        // parsing. Lists parsed before the failure stay set and the rest stay null. For example,
        // if "most_commented" is missing, mostRead is filled and mostCommented and mostShared are
        // null.
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            vo.mostRead = parseArray(data.getJSONArray("most_read"));
            vo.mostCommented = parseArray(data.getJSONArray("most_commented"));
            vo.mostShared = parseArray(data.getJSONArray("most_shared"));
        } catch (Exception e) {
            e.printStackTrace();
        }

		return vo;
	}

    private static ArrayList<WAVoMostRead> parseArray(JSONArray jsonArray) {
        ArrayList<WAVoMostRead> array = new ArrayList<WAVoMostRead>();
        for (int ii=0; ii<jsonArray.length(); ii++) {
            // A JSONException is caught per element, so one bad entry is skipped and the remaining
            // entries are still parsed.
            try {
                JSONObject object = (JSONObject)jsonArray.get(ii);
                array.add(WAVoMostRead.jsonToVo(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
