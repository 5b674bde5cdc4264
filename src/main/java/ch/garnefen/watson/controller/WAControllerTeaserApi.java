/*
 * Fetches teasers for the tag ids held by a teaser list and appends them to that list. A GET
 * request goes to a layout URL built from those ids. Its JSON reply is walked cluster by cluster,
 * and each cluster's "data" cells are parsed one at a time by ParseCell. Teasers, including those
 * inside flippers, are added only if their story id is not yet in the list. successBlock runs
 * after a reply that has a "clusters" array, and failureBlock runs only on a non-200 status.
 */
package ch.garnefen.watson.controller;

import android.content.Context;

import ch.garnefen.watson.model.vo.WACellsInVo;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoFrontSection;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAResultBlock2;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAControllerTeaserApi {
	
	public static void loadTeasersFromApi(final Context context, final WACellsInVo teaserList, final Runnable successBlock, final Runnable failureBlock){
		List<Integer> tagIds = teaserList.tagIds();
		
		// A null or empty tag list sends no request and runs neither block.
		if (tagIds != null && tagIds.size() != 0) {

			URL url = getStackStoriesUrl(tagIds);
			final AMServiceRequest2 ui = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
			ui.setCopletionBlock(new WAResultBlock2() {
				@Override
				public void run() {

					if (request.statusCode == 200) {
						String jsonString = request.result;
						if (DDUtils.hasContent(jsonString)) {

							JSONObject json;
							try {
								json = new JSONObject(jsonString);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}

							JSONArray clusters = json.optJSONArray("clusters");
							if (clusters != null) {

								// The section starts empty and is replaced by each ParseCell's
								// result, so it carries across all clusters, not just one.
								WAVoFrontSection section = WAVoFrontSection.emptySection();

								// add teasers to list:
								for (int i = 0; i < clusters.length(); i++) {
									JSONObject jcluster = clusters.optJSONObject(i);
									WAVoCluster cluster = WAVoCluster.jsonToVo(jcluster, section);

									JSONArray cellDatas = jcluster.optJSONArray("data");
									if (cluster != null && DDUtils.hasContent(cellDatas)) {

										// parser state carried from one cell to the next
										int helperHeaderCount = 0;
										boolean stopFetchingInbetweenstuff = false;

										for (int k = 0; k < cellDatas.length(); k++) {
											// Each cell gets its own fresh cluster, while header
											// count, abort flag and section are handed on from the
											// previous cell.
											WAVoCluster newCluster = WAVoCluster.createSpacialClusterforSliderAndStack();

											ParseCell task = new ParseCell(context, helperHeaderCount, section, newCluster, 0, stopFetchingInbetweenstuff, cellDatas.optJSONObject(k));
											Object resultObj = task.invoke();

											helperHeaderCount = task.getHeaderId();
											stopFetchingInbetweenstuff = task.isAbort();
											section = task.getSection();

											if (resultObj != null && resultObj instanceof WAVoElementTeaser) {
												WAVoElementTeaser voT = (WAVoElementTeaser) resultObj;
												// Duplicates are dropped by story id, so a story
												// that shows up in several clusters is kept only
												// once, the first time it is seen.
												if (!teaserList.hasStoryId(voT.story_id)) {
													teaserList.addTeaserVo(voT);
												}

											} else if (resultObj instanceof WAVoElementFlipper) {
												WAVoElementTeaser voT = ((WAVoElementFlipper) resultObj).teaser;
												if (!teaserList.hasStoryId(voT.story_id)) {
													voT.isFlipper = false; // the flipper's teaser is listed as a plain teaser
													teaserList.addTeaserVo(voT);
												}
											}
										}
									}
								}

								if (successBlock != null) {
									successBlock.run();
								}
							}
						}

					} else if (failureBlock != null) {
						failureBlock.run();
					}
				}
			});
			ui.start();
		}

	}

	private static URL getStackStoriesUrl(List<Integer> tagIds) {
		String tagsAsParam = getTagsAsParameter(tagIds);
		return DDUtils.createUrlRelativeToApiUrl("/tags/layout.json?" + tagsAsParam + "&mode=stack_type");
	}

	/**
	 * For tags [3, 7] the loop builds "&tag[]=3&tag[]=7", and cutting the first character gives
	 * "tag[]=3&tag[]=7". That makes the path "/tags/layout.json?tag[]=3&tag[]=7&mode=stack_type".
	 * An empty list returns "".
	 */
	private static String getTagsAsParameter(List<Integer> tags) {
		String ret = "";
		for (Integer i : tags) {
			int tagId = i;
			ret += "&tag[]=" + tagId;
		}
		if (DDUtils.hasContent(ret)) {
			ret = ret.substring(1);
		}
		return ret;
	}

}
