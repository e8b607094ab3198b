/*
 * Decodes the client's zone configuration. It covers comment and message length limits, the frame
 * list, the client frame type, sharing settings, activity entries and IFlyTekData entries. Groups
 * of "key,url" strings scattered through the record are collected into mUrlMap by addUrlTag.
 * Callers resolve URLs by key with getUrlByKey, or replace a "{key}" placeholder in text with
 * replaceMark. Every read follows the wire order exactly, including the fixed number of URL
 * strings in each group, so adding or removing a read shifts everything after it.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NdZoneConfigData extends AbstractNdFrameData {
	private static final long serialVersionUID = 1L;
	public static final String KEY_URL_PERSONAL_LETTER_INDEX_URL = "personalletterindexurl";
	public static final int KEY_INDEX_BOOK_SHOP = 0;
	public static final int KEY_INDEX_BOOK_CHAT = 1;
	/**格式以key,url结构存储*/
	private HashMap<String,String> mUrlMap;
	public int commentMaxLength;//	int : 评论最多字数限制，超过字数限制，显示超过字数作为超链接至长评提交页(双字节字符统一算作2个单位字符数)
	public int rewardCommentMaxLength;//	int : 悬赏评论字数上限（人机交互好评悬赏）（双字节字符统一算作2个单位字符数）
	public int notesCommentMaxLength;//	int : 笔记评论字数上限 （双字节字符统一算作2个单位字符数）
	public int urgeUpdateCommentMaxLength;//	int : 催更评论字数上限（双字节字符统一算作2个单位字符数）
	public int userMessageContentMaxLength;//	int : 站内信
	public int rewardCoinMin;//	int : 悬赏下限
	/**
	 * The CLIENT default holds only until a successful parse overwrites it.
	 */
	public NdDataConst.ClientFrameType clientFrameType = NdDataConst.ClientFrameType.CLIENT;
	public String qaNdAction;
	public String qaTipsUrl;
	public String bindMobileTips;
	public boolean hasLocalPlayer=true;//播放器配置
	public boolean isAutoPandaMulityWML;//是否支持wml缓自动扣费shadow
	public boolean isShowUnusualVersion;//是否展示非主线版本：1显示
	public int shareCoin;//分享获得虚拟币
	public int shareTime;//分享时间间隔
	public ArrayList<ActivityInfoData> activityInfoList;//活动区域信息
	public String shareUrl;//配置分享链接
	public ArrayList<IFlyTekData> iFlyTekDatas;
	public NdZoneConfigData(byte[] data) {
		super(data);
	}

	@Override
	void parseData(byte[] b) {
		if (null != b) {
			NetReader reader = new NetReader(b);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int nums = reader.readInt();
				if (nums != 0) {
					reader.recordBegin();
					actionId = reader.readString();
					applicationId = reader.readString();
					nextUpdateTimeSpan = reader.readInt();
					//url 地址格式： key,url
					mUrlMap = new HashMap<String, String>();
					// The URL groups below hold 8, 7, 8, 1, 2 and 4 strings, 30 in all. Each loop
					// count fixes how many strings are consumed at that spot in the sequence.
					for(int i=0;i<8;i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}

					commentMaxLength=reader.readInt();
					rewardCommentMaxLength=reader.readInt();
					notesCommentMaxLength=reader.readInt();
					urgeUpdateCommentMaxLength=reader.readInt();
					userMessageContentMaxLength=reader.readInt();
					rewardCoinMin=reader.readInt();

					// The inherited parseFrameListData must consume exactly the frame section,
					// since clientFrameType is read next.
					parseFrameListData(reader);

					clientFrameType = NdDataConst.ClientFrameType.toClientFrameType(reader.readInt());
					for(int i=0;i<7;i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}
					isAutoPandaMulityWML =parseBoolean(reader.readInt()+"");
					for(int i=0;i<8;i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}
					//分享
					shareCoin = reader.readInt();
					shareTime = reader.readInt();
					shareUrl = reader.readString();
					for(int i=0;i<1;i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}
					bindMobileTips = reader.readString();
					// Activity records carry ID, book id, URL, begin time and end time. The list
					// is always created, so a zero count gives an empty list.
					int activityInfoCount = reader.readInt();
					activityInfoList = new ArrayList<ActivityInfoData>();
					for(int i=0;i< activityInfoCount; i++){
						ActivityInfoData mActivityInfoData = new ActivityInfoData();
						reader.recordBegin();
						mActivityInfoData.ID = reader.readInt();
						mActivityInfoData.bookId = reader.readString();
						mActivityInfoData.activityUrl = reader.readString();
						mActivityInfoData.beginTime = reader.readString();
						mActivityInfoData.endTime = reader.readString();
						reader.recordEnd();
						activityInfoList.add(mActivityInfoData);
					}
					//卡务中心
					for(int i=0;i< 2; i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}

					//科大讯飞数据
					int iFlyTekCount = reader.readInt();
					// A negative count makes this constructor throw IllegalArgumentException.
					iFlyTekDatas = new ArrayList<IFlyTekData>(iFlyTekCount);
					for (int i = 0; i < iFlyTekCount; i++) {
						reader.recordBegin();
						IFlyTekData d = new IFlyTekData();
						d.name = reader.readString();
						d.icon = reader.readString();
						iFlyTekDatas.add(d);
						reader.recordEnd();
					}
					qaTipsUrl = reader.readString();
					qaNdAction = reader.readString();
					for(int i=0;i< 4; i++){
						addUrlTag(withoutForeAftInterpunction(reader.readString(), null));
					}
					isShowUnusualVersion = parseBoolean(reader.readInt()+"");
					reader.recordEnd();
				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
			formInfo = reader.readFormInfo();
		}
	}
	private void addUrlTag(String hotSearchUrl){
		if(!TextUtils.isEmpty(hotSearchUrl)){
			String[] splitStr = hotSearchUrl.split(",", 2);
			if(splitStr!=null&&splitStr.length>=2&&!TextUtils.isEmpty(splitStr[0])&&!TextUtils.isEmpty(splitStr[1])){
				String key = splitStr[0].trim();
				String url = splitStr[1].trim();
				if(!TextUtils.isEmpty(key)&&!TextUtils.isEmpty(url)){
					mUrlMap.put(key, url);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Map entries print in HashMap iteration order, which is unspecified.
		StringBuilder sb = new StringBuilder(super.toString());
		if(mUrlMap!=null&&!mUrlMap.isEmpty()){
			Iterator<Map.Entry<String, String>> it = mUrlMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if(entry!=null){
					sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
				}	
			}
		}
		sb.append("commentMaxLength: ").append(commentMaxLength).append(", ");
		sb.append("rewardCommentMaxLength: ").append(rewardCommentMaxLength).append(", ");
		sb.append("notesCommentMaxLength: ").append(notesCommentMaxLength).append(", ");
		sb.append("urgeUpdateCommentMaxLength: ").append(urgeUpdateCommentMaxLength).append(", ");
		sb.append("userMessageContentMaxLength: ").append(userMessageContentMaxLength);
		sb.append("rewardCoinMin: ").append(rewardCoinMin);
		sb.append("isAutoPandaMulityWML: ").append(isAutoPandaMulityWML);
		return sb.toString();
	}

	/**替换字符串中的{...},取值为mUrlMap中key = ...的value*/
	public String replaceMark(String originalStr) {
		if(!TextUtils.isEmpty(originalStr)&&mUrlMap!=null){
			int index1=originalStr.indexOf("{");
			int index2=-1;
			if(index1>=0){
				index2=originalStr.indexOf("}");
				if(index2>index1){
					String key = originalStr.substring(index1+1,index2);
					String url = mUrlMap.get(key);
					if(!TextUtils.isEmpty(url)){
						int length = originalStr.length();
						if(index2+1<length){
							while (originalStr.startsWith(",", index2+1)|originalStr.startsWith(" ", index2+1)) {
								index2++;
							}
						}
						String beforeStr = originalStr.substring(0, index1);
						String endStr = originalStr.substring(index2+1,length);
						originalStr = beforeStr+url+endStr;
					}
				}
			}
		}
		return originalStr;
	}

	/**
	 * Returns the first entry whose name matches; TextUtils.equals also treats two nulls as a
	 * match.
	 */
	public IFlyTekData getIFlyTekData(String name) {
		if ((iFlyTekDatas != null) && (!iFlyTekDatas.isEmpty())) {
			for (IFlyTekData data : iFlyTekDatas) {
				if (TextUtils.equals(data.name, name)) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the map is missing or empty, or lacks the key.
	 */
	public String getUrlByKey(String key) {
		if(mUrlMap!=null&&!mUrlMap.isEmpty()&&mUrlMap.containsKey(key)){
			return mUrlMap.get(key);
		}
		return null;
	}
}
