/*
 * Turns numeric codes, given as strings or ints, into enum constants and bit flags. Each enum
 * pairs its constants with a public int value and has a static converter; string converters parse
 * through BaseNdData.parseInt with a per-enum fallback and then switch on the number. An unmatched
 * number yields NONE in most enums that declare it, ClientFrameType returns CLIENT instead, and
 * enums without NONE return their first constant. The nested interfaces hold plain int codes, and
 * the small static classes at the end pack and test bit flags with masks. No state is shared, and
 * FollowType.hasFollowed is the only instance method.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

/**
 * Only a container for nested types, with no fields or methods of its own, so callers reach each
 * type as NdDataConst.Name.
 */
public class NdDataConst {
	/**
	 * 表单显示样式 
	 */
	public enum FormStyle {
		NONE(-1),
		WIN_AD(1),
		TOP_IMG(2),
		TOP_TXT(3),
		WIN_MIX(4),
		WIN_MESSAGE(5),
		WIDGET_PAGE(6),
		OPT_WIDGET_BUTTON(7),
		DETAIL_WEB(8),
		COMMENT(9),
		DETAIL_HERO(10),
		DETAIL_HASTEN(11),
		SIGN_IN(12),
		LINEAR_SCROLLING(13),
		WIN_EDIT(14),
		INIT_PUSH(15),
		COMMENT_APPROVE(16),
		PYH_CONTENT(17),
		RANK_LIST(18),//排行榜
		ACTIVITY(20),//活动模块；
		USER_HEADER(21),//用户头部
		READ_PROGRESS(100)//在读进度
		;
		
		/**
		 * The numeric code of the constant; NONE carries -1, which no switch case matches, so NONE
		 * is reached only through the default.
		 */
		public final int value;
		private FormStyle(int value) { this.value = value; }
		
		/**
		 * A string that parseInt cannot read falls back to -1, and -1 resolves to NONE in the int
		 * overload.
		 */
		public static FormStyle toFormStyle(String key) {
			return toFormStyle(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Codes not listed, such as 19 or any value from 22 to 99, keep the NONE default; for
		 * example toFormStyle(100) returns READ_PROGRESS and toFormStyle(19) returns NONE.
		 */
		public static FormStyle toFormStyle(int key) {
			FormStyle style = NONE;
			
			switch (key) {
			case 1:				style = WIN_AD;				break;
			case 2:             style = TOP_IMG;			break;
			case 3:             style = TOP_TXT;			break;
			case 4:             style = WIN_MIX;			break;
			case 5:             style = WIN_MESSAGE;		break;
			case 6:             style = WIDGET_PAGE;		break;
			case 7:             style = OPT_WIDGET_BUTTON;	break;
			case 8:             style = DETAIL_WEB;			break;
			case 9:             style = COMMENT;			break;
			case 10:            style = DETAIL_HERO;		break;
			case 11:            style = DETAIL_HASTEN;		break;
			case 12:            style = SIGN_IN;   		break;
			case 13:            style = LINEAR_SCROLLING;   break;
			case 14:            style = WIN_EDIT;			break;
			case 15:            style = INIT_PUSH;			break;
			case 16:            style = COMMENT_APPROVE;	break;
			case 17:            style = PYH_CONTENT;		break;
			case 18:            style = RANK_LIST;		    break;
			case 20:            style = ACTIVITY;		    break;
			case 21:            style = USER_HEADER;		break;
			case 100:           style = READ_PROGRESS;      break;
			}
			
			return style;
		}
	}
	
	/**
	 * 标签位置       icon*左右
	 * */
	public enum AlignType{
		LEFT, CENTER, RIGHT;
		
		public static AlignType toAlignType(String key) {
			// The fallback is LEFT.ordinal(), currently 0, so an unreadable string yields LEFT.
			return toAlignType(BaseNdData.parseInt(key,LEFT.ordinal()));
		}
		
		/**
		 * The cases are fixed numbers equal to the present ordinals; reordering the constants
		 * would make the string fallback land on a constant other than LEFT, and any key outside 0
		 * to 2 stays LEFT.
		 */
		public static AlignType toAlignType(int key){
			AlignType type = LEFT;
			switch(key){
				case 0:{ type = LEFT;break;}
				case 1:{ type = CENTER;break;}
				case 2:{ type = RIGHT;break;}
			}
			return type;
		}
	}
	
	
	/**
	 * hero显示类型
	 * */
	public static enum HeroAreaType{
		NONE(-1),
		HERO_MORE(1),
		HERO_MORE_INFO(2),
		HERO_LOGIN(3),
		HERO_PRAISE(4),
		HERO_HOT_SEARCH(5);
		
		public final int value;
		private HeroAreaType(int value) { this.value = value; }
		
		public static HeroAreaType toHeroAreaType(String key) {
			// The fallback here is HERO_MORE.value (1), so an unreadable string gives HERO_MORE,
			// while a readable but unlisted number such as 9 gives NONE.
			int type = BaseNdData.parseInt(key, HERO_MORE.value);
			return toHeroAreaType(type);
		}
		
		/**
		 * Keys 1 to 5 map to the constant whose value equals the key; everything else stays NONE.
		 */
		public static HeroAreaType toHeroAreaType(int key) {
			HeroAreaType type = NONE;
			switch(key){
			case 1 : { type = HERO_MORE;break;}
			case 2 : { type = HERO_MORE_INFO;break;}
			case 3 : { type = HERO_LOGIN;break;}
			case 4 : { type = HERO_PRAISE;break;}
			case 5 : { type = HERO_HOT_SEARCH;break;}
			}
			return type;
		}
	}
	
	public static enum NovelFormRank {
		NONE(-1),
		HOT(0),//人气
		FAVORITE(1),//收藏量
		ATTENTION(2),//关注量
		REWARD(3),//打赏量
		TICKET_MONTH(4),//月票数
		READ(5),//阅读量
		NET_COMMEND(6),//网站推荐
		COMP_WEEK(7),//周点击数
		COMP_MONTH(8);//月点击数

		public final int value;
		private NovelFormRank(int key){ value = key; }

		/**
		 * Parses with fallback -1; key 0 is a real rank (HOT), so only -1 and numbers outside 0 to
		 * 8 end as NONE.
		 */
		public static NovelFormRank toNovelFormRank(String key) {
			NovelFormRank rankType = NONE;
			switch (BaseNdData.parseInt(key, -1)) {
			case 0:
				rankType = HOT;
				break;
			case 1:
				rankType = FAVORITE;
				break;
			case 2:
				rankType = ATTENTION;
				break;
			case 3:
				rankType = REWARD;
				break;
			case 4:
				rankType = TICKET_MONTH;
				break;
			case 5:
				rankType = READ;
				break;
			case 6:
				rankType = NET_COMMEND;
				break;
			case 7:
				rankType = COMP_WEEK;
				break;
			case 8:
				rankType = COMP_MONTH;
				break;
			}
			return rankType;
		}

	}
	
	/**
	 * 电子书排行榜
	 */
	public static enum EBookFormRank {
		NONE(-1),
		HOT(0),//人气
		FAVORITE(1),//收藏量
		ATTENTION(2),//关注量
		REWARD(3),//打赏量
		TICKET_MONTH(4),//月票数
		DOWNLOAD(5),//下载量
		SELL_GROSS(6),//总销量
		SELL_WEEK(7),//周销量
		SELL_MONTH(8);//月销量

		public final int value;
		private EBookFormRank(int key){ value = key; }

		/**
		 * Same scheme as the novel ranks: the key equals the constant's value for 0 to 8, and
		 * anything else returns NONE.
		 */
		public static EBookFormRank toEBookFormRank(String key) {
			EBookFormRank rankType = NONE;
			switch (BaseNdData.parseInt(key, -1)) {
			case 0:
				rankType = HOT;
				break;
			case 1:
				rankType = FAVORITE;
				break;
			case 2:
				rankType = ATTENTION;
				break;
			case 3:
				rankType = REWARD;
				break;
			case 4:
				rankType = TICKET_MONTH;
				break;
			case 5:
				rankType = DOWNLOAD;
				break;
			case 6:
				rankType = SELL_GROSS;
				break;
			case 7:
				rankType = SELL_WEEK;
				break;
			case 8:
				rankType = SELL_MONTH;
				break;
			}
			return rankType;
		}

	}
	
	/**
	 * 漫画排行榜
	 */
	public static enum CartoonFormRank {
		NONE(-1),
		HOT(0),//人气
		FAVORITE(1),//收藏量
		DOWNLOAD(2),//下载量
		NET_COMMEND(6),//网站推荐
		COMP_WEEK(7),//周点击数
		COMP_MONTH(8);//月点击数

		public final int value;
		private CartoonFormRank(int key){ value = key; }

		/**
		 * The parsed key is a position in declaration order, not the value field: keys 3, 4 and 5
		 * give NET_COMMEND, COMP_WEEK and COMP_MONTH, whose values are 6, 7 and 8, while key 6
		 * returns NONE.
		 */
		public static CartoonFormRank toEZineFormRank(String key) {
			CartoonFormRank rankType = NONE;
			switch (BaseNdData.parseInt(key, -1)) {
			case 0:
				rankType = HOT;
				break;
			case 1:
				rankType = FAVORITE;
				break;
			case 2:
				rankType = DOWNLOAD;
				break;
			case 3:
				rankType = NET_COMMEND;
				break;
			case 4:
				rankType = COMP_WEEK;
				break;
			case 5:
				rankType = COMP_MONTH;
				break;
			}
			return rankType;
		}

	}
	
	/**
	 * 电子杂志大排行榜
	 */
	public static enum EZineFormRank {
		NONE(-1),
		HOT(0),//人气
		FAVORITE(1),//收藏量
		DOWNLOAD(2),//下载量
		SELL_GROSS(3),//总销量
		SELL_WEEK(4),//周销量
		SELL_MONTH(5);//月销量

		public final int value;
		private EZineFormRank(int key){ value = key; }

		/**
		 * Here every key from 0 to 5 equals the value of the constant it yields, so value
		 * round-trips through this converter.
		 */
		public static EZineFormRank toEZineFormRank(String key) {
			EZineFormRank rankType = NONE;
			switch (BaseNdData.parseInt(key, -1)) {
			case 0:
				rankType = HOT;
				break;
			case 1:
				rankType = FAVORITE;
				break;
			case 2:
				rankType = DOWNLOAD;
				break;
			case 3:
				rankType = SELL_GROSS;
				break;
			case 4:
				rankType = SELL_WEEK;
				break;
			case 5:
				rankType = SELL_MONTH;
				break;
			}
			return rankType;
		}

	}
	
	/**
	 * 资源类型
	 */
	public enum ImageType {
		NONE(-1),
		AFFICHE(1),
		ASSORT(2),
		ARRAY(3),
		SUBJECT(4),
		PAYMENT(5),
		RECITE(6),
		ONLINE(7),
		COIN(8),
		DETAIL_COMMEND(9),
		DETAIL_REVERT(10);

		public final int value;
		private ImageType(int key) { value = key; }

		public static ImageType toImageType(String key) {
			ImageType type = NONE;
			// The fallback is 0, which has no case, so an unreadable string and an unlisted number
			// both end as NONE.
			switch (BaseNdData.parseInt(key, 0)) {
			case 1:	type = AFFICHE;	break;
			case 2:	type = ASSORT;	break;
			case 3:	type = ARRAY;	break;
			case 4:	type = SUBJECT;	break;
			case 5:	type = PAYMENT;	break;
			case 6:	type = RECITE;	break;
			case 7:	type = ONLINE;	break;
			case 8:	type = COIN;	break;
			case 9: type = DETAIL_COMMEND; break;
			case 10: type = DETAIL_REVERT; break;
			}
			return type;
		}

	}
	
	/**
	 * 客户端功能类型
	 */
	public enum FrameNDAction {
		NONE(-1),
		/**小说详情，小说阅读，章节下载 **/
		READ_BYTE(1),
		/**发表评论 ， 回复评论， 评论赞**/
		READ_AJAX(2),
		/**话题,关注,赞一下..**/
		READ_USERDO(3),
		/** 微博 */
		READ_COMMENT(4),
		/** 用户消息 **/
		READ_USER_MESSAGE(5),
		/**听书**/
		LISTEN_ONLINE(11),
		/**我的在读*/
		READ_ONLINE(12),
		/**支付熊猫币 */
		PAY_PANDA_COIN(13)
		;
		
		public final int value;
		private FrameNDAction(int p) { this.value = p; }
		
		/**
		 * Codes 6 to 10 have no constant, so they and the fallback -1 all return NONE.
		 */
		public static FrameNDAction toFrameNDAction(String key) {
			FrameNDAction type = NONE;

			switch (BaseNdData.parseInt(key, -1)) {
			case 1: type = READ_BYTE;
				break;
			case 2:	type = READ_AJAX;
				break;
			case 3: type = READ_USERDO;
				break;
			case 4:	type = READ_COMMENT;
				break;
			case 5:	type = READ_USER_MESSAGE;
				break;
			case 11:  type = LISTEN_ONLINE;
				break;
			case 12: type = READ_ONLINE;
				break;
			case 13: type = PAY_PANDA_COIN;
				break;
			}
			return type;
		}
	}
	
	public enum FrameUserDoType {
		NONE(-1),
		FAVORITE(1),
		FLOWER(2),
		EGG(3),
		COMMENT(4),
		REWARD(5),
		TICKET(6),
		NOTE(7),
		HASTEN(8),
		CHAPTER(9),
		BATCH(10),
		REVERT_COMMENT(11),
		REVERT_REVERT(12),
		COMMEND(13),
		SNOOTY(14),
		REWARD_COMMENT(15),
		HERO(16),
		FEEDBACK(17),
		SGIN_IN(18),
		AUTO_PAY(19),
		SEND_GIFT(20),
		PYH(22),
		IOS_PUSH_NEW_COUNT(23),
		BOOK_FORM_STAT(24),
		SEARCH_FILTER(25),
		PYH_COMMENT(26),
		PYH_REWARD(27),
		PYH_COMMEND(28),
		SHARE(30),
		INIT_PARTY_SEX(31),
		UNBIND_IOS_PUSH(32),
		/**提交圈子微博*/
		SUBMIT_CHAT_WEIBO(33),
		/** 关注萌主 */
		CHAT_FOLLOW(34),
		/** 回复微博 */
		REPLY_CHAT_WEIBO(35)
		;

		public final int value;
		private FrameUserDoType(int p){ value = p; }

		/**
		 * The fallback is 0, and 0, 21 and 29 have no case, so each of them returns NONE; for
		 * example "22" gives PYH.
		 */
		public static FrameUserDoType toFrameUserDoType(String key){
			FrameUserDoType type = NONE;
			switch(BaseNdData.parseInt(key, 0)){
				case 1:{  type = FAVORITE; break; } 
				case 2:{  type = FLOWER;break; }		
				case 3:{  type = EGG; break; }	
				case 4:{  type = COMMENT;break; } 
				case 5:{  type = REWARD; break; }
				case 6:{  type = TICKET; break; }
				case 7:{  type = NOTE; break; }
				case 8:{  type = HASTEN;break; }
				case 9:{  type = CHAPTER;break; }
				case 10:{ type = BATCH;break;}
				case 11:{ type = REVERT_COMMENT;break;}
				case 12:{ type = REVERT_REVERT;break;}
				case 13:{ type = COMMEND;break;}
				case 14:{ type = SNOOTY;break;}	
				case 15:{ type = REWARD_COMMENT;break;}	
				case 16:{ type = HERO;break;}	
				case 17:{ type = FEEDBACK;break;}
				case 18:{ type = SGIN_IN;break;}
				case 19:{ type = AUTO_PAY;break;}
				case 20:{ type = SEND_GIFT;break;}
				case 22:{ type = PYH;break;}
				case 23:{ type = IOS_PUSH_NEW_COUNT;break;}
				case 24:{ type = BOOK_FORM_STAT;break;}
				case 25:{ type = SEARCH_FILTER;break;}
				case 26:{ type = PYH_COMMENT;break;}
				case 27:{ type = PYH_REWARD;break;}
				case 28:{ type = PYH_COMMEND;break;}
				case 30:{ type = SHARE;break;}
				case 31:{ type = INIT_PARTY_SEX;break;}
				case 32:{ type = UNBIND_IOS_PUSH;break;}
				case 33:{ type = SUBMIT_CHAT_WEIBO;break;}
				case 34:{ type = CHAT_FOLLOW;break;}
				case 35:{ type = REPLY_CHAT_WEIBO;break;}
			}
			return type;
		}
	}
	/**
	 * 评论页面类型
	 * */
	public enum FrameCommentType{
		NONE(-1),
		COMMON_COMMENT(1),
		REWARD_COMMENT(2),
		NOTE_COMMENT(3),
		TICKET_COMMENT(4),
		HASTEN_COMMENT(5);
		
		public final int value;
		private FrameCommentType(int p) { value = p; }
		
		public static FrameCommentType toFrameCommentType(String key){
			return toFrameCommentType(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Keys 1 to 5 match the constants' values; zero, negatives and anything above 5 stay NONE.
		 */
		public static FrameCommentType toFrameCommentType(int key){
			FrameCommentType type = NONE;
			switch(key){
			case 1:
				type = COMMON_COMMENT;
				break;
			case 2:
				type = REWARD_COMMENT;
				break;			
			case 3:
				type = NOTE_COMMENT;
				break;			
			case 4:
				type = TICKET_COMMENT;
				break;
			case 5:
				type = HASTEN_COMMENT;
				break;
			}
			return type;
		}
	}

	/**
	 * 窗体二级名称
	 * 客户端
	 */
	public enum FrameNameType {
		NONE(-1),
		CLIENT(1)
		;

		public final int value;
		private FrameNameType(int key){ value = key; }

		/**
		 * Only 1 is recognised; every other number, including the fallback -1, yields NONE.
		 */
		public static FrameNameType toClientFrameNameType(String key) {
			FrameNameType type = NONE;
			switch (BaseNdData.parseInt(key, -1)) {
			case 1: type = CLIENT; break;
			}
			return type;
		}

	}
	
	public enum ByteInterfaceType {
		NONE(-1),
		HOME(1),
		NOVEL(2),
		EBOOK(3),
		EZINE(4),
		CARTOON(5),
		DETAIL(6),
		SEARCH(7);
		
		public final int value;
		private ByteInterfaceType(int key) { value = key; }
		
		/**
		 * Keys 1 to 7 map in declaration order and match each constant's value; anything else
		 * returns NONE.
		 */
		public static ByteInterfaceType toByteInterfaceType(String key){
			ByteInterfaceType type = NONE;
			switch (BaseNdData.parseInt(key, -1)){
			case 1: type = HOME; break;
			case 2: type = NOVEL; break;
			case 3: type = EBOOK; break;
			case 4: type = EZINE; break;
			case 5: type = CARTOON; break;
			case 6: type = DETAIL; break;
			case 7: type = SEARCH; break;
			}
			return type;
		}
	}
	
	/**
	 * MockType
	 */
	public enum MockType {
		NONE(-1),
		TAB_HOME(1),
		TAB_COOPERATE(2),
		TAB_ASSORT(3),
		DETAIL_RPRCO(4),
		DETAIL_FLOWER_EGG(5),
		DETAIL_COMMENT_REWARD(6),
		ZERO_SCREEN_RECTANGLE(7),
		ZERO_SCREEN_SQUARE(8),
		PYH_BAR(9),
		CHAT_RFFF(10),
		OVERFLOW_MENU(11);

		public final int value;
		private MockType(int key){ value = key; }

		public static MockType toMockType(String key) {
			return toMockType(BaseNdData.parseInt(key, -1));
		}

		/**
		 * Keys 1 to 11 equal the constants' values; the string overload's fallback -1 lands on
		 * NONE.
		 */
		public static MockType toMockType(int key) {
			MockType type = NONE;
			switch (key) {
			case 1: type = TAB_HOME; break;
			case 2: type = TAB_COOPERATE; break;
			case 3: type = TAB_ASSORT; break;
			case 4: type = DETAIL_RPRCO; break;
			case 5: type = DETAIL_FLOWER_EGG; break;
			case 6: type = DETAIL_COMMENT_REWARD; break;
			case 7: type = ZERO_SCREEN_RECTANGLE; break;
			case 8: type = ZERO_SCREEN_SQUARE; break;
			case 9: type = PYH_BAR; break;
			case 10: type = CHAT_RFFF; break;
			case 11: type = OVERFLOW_MENU; break;
			}
			return type;
		}

	}
	
	/**
	 * @Description: 奖励对象的类型
	 */
	public enum RewardImgType {
		NONE(-1),
		INIT(0),
		UNSIGN(1),//未签到
		SIGNED(2);//已签到
		
		public final int value;
		private RewardImgType(int key){ value = key; }
		
		public static RewardImgType toRewardImgType(String key){
			return toRewardImgType(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Key 0 maps to INIT, so NONE comes only from -1 or numbers outside 0 to 2.
		 */
		public static RewardImgType toRewardImgType(int key){
			RewardImgType type = NONE;
			switch(key){
			case 0 : type = INIT;break;
			case 1 : type = UNSIGN;break;
			case 2 : type = SIGNED;break;
			}
			return type;
		}
	}
	
	/**
	 * 动画类型
	 */
	public enum AnimateType {
		NONE(-1),
		TO_LEFT(1),
		TO_RIGHT(2),
		TO_TOP(3),
		TO_BOTTOM(4);

		public final int value;
		private AnimateType(int key){ value = key; }

		public static AnimateType toAnimateType(String key) {
			return toAnimateType(BaseNdData.parseInt(key, -1));
		}

		public static AnimateType toAnimateType(int key) {
			AnimateType type = NONE;
			switch (key) {
			case 1:
				type = TO_LEFT;
				break;
			case 2:
				type = TO_RIGHT;
				break;
			case 3:
				type = TO_TOP;
				break;
			case 4:
				type = TO_BOTTOM;
				break;
			}
			return type;
		}
	}
	
	/**
	 * 客户端：0，web：1
	 */
	public enum ClientFrameType {
		NONE(-1),
		CLIENT(0),
		WEB(1);

		public final int value;
		private ClientFrameType(int key){ value = key; }

		public static ClientFrameType toClientFrameType(String key) {
			return toClientFrameType(BaseNdData.parseInt(key, -1));
		}

		/**
		 * The default is CLIENT, not NONE, so the fallback -1 and any unknown key give CLIENT and
		 * neither converter ever returns NONE.
		 */
		public static ClientFrameType toClientFrameType(int key) {
			ClientFrameType type = CLIENT;
			switch (key) {
			case 0: type = CLIENT; break;
			case 1: type = WEB; break;
			}
			return type;
		}

	}
	
	public enum RightModel {
		COMPATIBLE(0),// 兼容模式
		PYH(1);// 公众号模式
		
		public final int value;
		private RightModel(int key) { value = key; };
		
		public static RightModel toRightModel(String key){
			return toRightModel(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * There is no NONE here; -1 and every number other than 1 resolve to COMPATIBLE.
		 */
		public static RightModel toRightModel(int key){
			RightModel type = COMPATIBLE;
			switch(key){
			case 0 : type = COMPATIBLE;break;
			case 1 : type = PYH;break;
			}
			return type;
		}
		
	}
	
	public enum CheckFlag {
		UNCHECK(0),
		CHECK(1);
		
		public final int value;
		private CheckFlag(int key){ value = key; }
		
		public static CheckFlag toCheckFlag(String key){
			return toCheckFlag(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Only 1 yields CHECK; any other number, including the fallback -1, is UNCHECK.
		 */
		public static CheckFlag toCheckFlag(int key){
			CheckFlag type = UNCHECK;
			switch(key){
			case 0 : type = UNCHECK;break;
			case 1 : type = CHECK;break;
			}
			return type;
		}
	}
	
	public enum ImgType {
		BOOK_COVER(0),
		APP_LOGO(1),
		NEWS_COVER(2);
		
		public final int value;
		private ImgType(int key){ value = key; }
		
		public static ImgType toImgType(String key){
			return toImgType(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Unknown keys and the fallback -1 default to BOOK_COVER.
		 */
		public static ImgType toImgType(int key){
			ImgType type = BOOK_COVER;
			switch(key){
			case 0 : type = BOOK_COVER;break;
			case 1 : type = APP_LOGO;break;
			case 2 : type = NEWS_COVER;break;
			}
			return type;
		}
	}
	
	public enum FollowType {
		FOLLOW_ADD(0),
		FOLLOW_EARLY(1),
		FOLLOW_EACH(2);
		
		public final int value;
		private FollowType(int key){ value = key; }
		
		public static FollowType toFollowType(String key){
			return toFollowType(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Unknown keys and the fallback -1 default to FOLLOW_ADD, which hasFollowed treats as not
		 * followed.
		 */
		public static FollowType toFollowType(int key){
			FollowType type = FOLLOW_ADD;
			switch(key){
			case 0 : type = FOLLOW_ADD;break;
			case 1 : type = FOLLOW_EARLY;break;
			case 2 : type = FOLLOW_EACH;break;
			}
			return type;
		}
		
		/** @Description: 是否变成已关注 */
		public boolean hasFollowed() {
			// True for FOLLOW_EARLY and FOLLOW_EACH, false only for FOLLOW_ADD.
			return this == FOLLOW_EARLY || this == FOLLOW_EACH;
		}
	}
	
	public enum DisplayModel {
		INLINE(0),//并列
		BLOCK(1);//块状
		
		public final int value;
		private DisplayModel(int key){ value = key; }
		
		public static DisplayModel toDisplayModel(String key){
			return toDisplayModel(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Any key other than 1 resolves to INLINE.
		 */
		public static DisplayModel toDisplayModel(int key){
			DisplayModel type = INLINE;
			switch(key){
			case 0 : type = INLINE;break;
			case 1 : type = BLOCK;break;
			}
			return type;
		}
		
	}
	
	public enum SelectModel {
		RADIO(0),//单选
		MULTI(1);//多选
		
		public final int value;
		private SelectModel(int key){ value = key; }
		
		public static SelectModel toSelectModel(String key){
			return toSelectModel(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * Any key other than 1 resolves to RADIO.
		 */
		public static SelectModel toSelectModel(int key){
			SelectModel type = RADIO;
			switch(key){
			case 0 : type = RADIO;break;
			case 1 : type = MULTI;break;
			}
			return type;
		}
		
	}
	
	public enum USexy {
		SECRET(0),
		BOY(1),
		GIRL(2),
		UNKNOWN(3),//未获取
		;
		
		public final int value;
		private USexy(int key){ value = key; }
	
		public static USexy toUSexy(String key){
			return toUSexy(BaseNdData.parseInt(key, -1));
		}
		
		/**
		 * The default is SECRET, so an unreadable string (fallback -1) yields SECRET rather than
		 * UNKNOWN; UNKNOWN comes only from an explicit 3.
		 */
		public static USexy toUSexy(int key){
			USexy type = SECRET;
			switch(key){
			case 0 : type = SECRET;break;
			case 1 : type = BOY;break;
			case 2 : type = GIRL;break;
			case 3 : type = UNKNOWN;break;
			}
			return type;
		} 	
		
	}
	
	public enum HotKeyType {
		DEFAULT(0),
		MORE_SEARCH(1);
		
		public final int value;
		private HotKeyType(int key){ value = key; }
		
		/**
		 * Only an int overload exists; anything but 1 gives DEFAULT.
		 */
		public static HotKeyType toHotKeyType(int key){
			HotKeyType type = DEFAULT;
			switch(key){
			case 0 : type = DEFAULT;break;
			case 1 : type = MORE_SEARCH;break;
			}
			return type;
		}
		
	}
	
	/**
	 * Interface fields are implicitly public static final, so these are compile-time int constants
	 * that callers compare against directly.
	 */
	public static interface AccountItemConst {
		int DEFAULT = 0;//默认页面
		int PAYMENT = 1;//充值消费记录
		int TICKET = 2;//赠送打赏记录
		int URGE_RECORD = 3;//催更记录
		int BIND_MOBILE = 4;//绑定手机号码
		int MODIFY_PWD = 5;//登录密码修改
		int READER_HERO = 6;//英雄榜
		int EDIT_INFORMATION = 7;//修改个人信息
		int EDIT_NICKNAME = 8;//修改昵称
		int EDIT_SEX = 9;//修改性别
		int FAVORITE = 10;//追书历史
		int HISTROY = 11;//我的最近阅读
		int EXCHANGE = 12;//阅读币兑换
		int REWARD_INCOME = 13;//我的打赏收入列表
		int VIP_USER = 14;//购买vip
		int TASK_CENTER = 15;//任务中心
		int POINTS_SHOP = 16;//积分商城
		
		int CUSTOM_DEFAULT = 10000;
		int CUSTOM_EDIT_AVATAR = 10001;//修改头像
	}

	/**
	 * Plain int task codes numbered 1 to 21, with no converter; callers match them against numbers
	 * themselves.
	 */
	public static interface TaskItemConst {
		int TASK_BIND_MOBILE = 1;//绑定手机号
		int TASK_EDIT_NICKNAME = 2;//修改昵称
		int TASK_ADD_BOOK = 3;//添加真实藏书
		int TASK_GOTO_SHELF = 4;//访问书架
		int TASK_LAST_READ_NEW_USER = 5;//读完新手期
		int TASK_FREE_AREA = 6;//访问免费专区
		int TASK_RECHARGE_FIRST= 7;//首次充值
		int TASK_GOTO_SIGN = 8;//每日签到
		int TASK_GOTO_SHOP = 9;//访问充值中心
		int TASK_LAST_READ_DAILY = 10;//日常阅读
		int TASK_FAVORITE = 11;//订阅真实藏书
		int TASK_GOTO_SEARCH = 12;//访问搜索页面
		int TASK_COMMENT = 13;//写书评
		int TASK_SHARE = 14;//分享好书
		int TASK_RECHARGE_SENIOR = 15;//累计大额充值
		int TASK_REWARD = 16;//送出打赏
		int TASK_TICKET = 17;//送出月票
		int TASK_MONTH_ALL = 18;//每月必做
		int TASK_INVITE_FRIEND = 19;//邀请好友阅读
		int TASK_THIRD_APP = 20;//第三方应用任务
		int TASK_GAME = 21;//游戏
	}
	
	/**
	 * Three int states for a task entry, 0 to 2, used as constants only.
	 */
	public static interface  TaskCompleted{
		/**看过任务*/
		int LOOK_OVER = 0;
		/**再看一遍*/
		int LOOK_OVER_AGAIN = 1;
		/**我已完成*/
		int HAS_DONE = 2;
	}
	
	/**
	 * The flag values are distinct powers of two, so several can be OR-ed into one int; the input
	 * codes differ from the bits, with code 1 becoming NOVEL (2) and code 2 becoming BOOK (4).
	 */
	public static class ShowFormName{
		/** 无维度 **/
		public static final int NONE = 0;
		/** 小说 **/
		public static final int NOVEL = 2;
		/** 书籍 **/
		public static final int BOOK = 4;
		
		/**
		 * Tests that every bit of targetBit is set in target; passing NONE (0) as targetBit always
		 * returns true.
		 */
		public static boolean is(int target, int targetBit){
			return (target & targetBit) == targetBit;
		}
		
		/** 逗号分隔的维度列表合并为位标志 */
		public static int toShowFormName(String key){
			// An empty or null string skips the loop and returns NONE.
			int tarBit = ShowFormName.NONE;
			if (!TextUtils.isEmpty(key)){
				String[] keys = key.split(",");
				if ( keys != null && keys.length > 0){
					for(int i =0, len = keys.length; i < len; i++){
						// Each comma-separated piece becomes one bit; unreadable or unknown pieces
						// become NONE and add nothing.
						int bit = toShowFormName(BaseNdData.parseInt(keys[i], -1));
						// The first piece is taken as-is and later pieces are OR-ed in; because
						// tarBit starts at 0, OR-ing the first would give the same result.
						if(i != 0){
							bit = bit | tarBit;
						}
						tarBit = bit;
					}
				}
			}
			// Example: "1,2" gives 2 from the first piece, then 4 | 2 = 6, so both NOVEL and BOOK
			// test true with is.
			return tarBit;
		}
		
		/**
		 * Codes other than 1 and 2 map to NONE, contributing no bits.
		 */
		public static int toShowFormName(int key){
			int tarBit = ShowFormName.NONE;
			switch(key){
			case 1 : {  tarBit = ShowFormName.NOVEL;break;}
			case 2 : {  tarBit = ShowFormName.BOOK;break;}
			}
			return tarBit;
		}
	}
	
	/**
	 * Packs a delete target into one int: the low byte holds the tag (SELF or SUB) and the next
	 * byte holds the sub-item index.
	 */
	public static class InvokeDeleted{
		public static final int SELF = 0;//本身删除;
		public static final int SUB = 1;//具体某一项;
		
		public static final int MASK = 0xff;//删除标签
		public static final int INDEX_MASK = 0xff00;//子项位置掩码
		public static final int INDEX_SHIFT = 8;//子项位置偏移
		public static final int INDEX_ORDER = 0x100;
		
		/** 是否是本身掩码 */
		public static boolean isSelf(int target){
			// Looks only at the low byte, so 0 and 0x300 count as self while 0x301 does not.
			return (target & MASK) == SELF;
		}
		
		/** 获取子项掩码 */
		public static int getSubPos(int target){
			// Extracts bits 8 to 15; for example getSubPos(0x301) = 0x300 >> 8 = 3.
			return (target & INDEX_MASK) >> INDEX_SHIFT;
		}
		
		/** 生成一个子项掩码 */
		public static int makeSubFlag(int subNumber){
			// Multiplying by 0x100 shifts the index into the second byte and OR-ing in SUB sets
			// the tag; makeSubFlag(3) is 0x301. Only indexes 0 to 255 come back intact from
			// getSubPos, since 256 becomes 0x10001 and reads back as 0.
			return (subNumber * INDEX_ORDER) | SUB;
		}

	}
	
	/**
	 * Single-bit label flags that can be OR-ed together and tested with is; NONE has no bits.
	 */
	public static class ShowRightLabel{

		public static final int NONE = 0x00;
		/** 角标 */
		public static final int RIGHT_LABEL = 0x02;
		/** 搜索过滤中的角标 */
		public static final int SEARCH_FILTER_LABEL = 0x04;
		/** 倒计时标签 */
		public static final int COUNT_DOWN_LABEL = 0x08;

		/**
		 * Same all-bits test as ShowFormName.is; a flagBit of NONE (0) always returns true.
		 */
		public static boolean is(int target, int flagBit){
			if((target & flagBit) == flagBit){
				return true;
			}
			return false;
		}
	}
}
