/*
 * Holds one question's data, built either from separate values or from an Android Bundle. The
 * value constructor counts the non-null inputs, splits each option into text, tag and tree tag,
 * and splits the dash-joined id into BId, CType and UType. It then starts a looper thread that
 * downloads the icon and background images into byte arrays and reads theme colors.
 * getIconAndThemeIfNeeded stops that thread and loads, on the caller's thread, whatever is still
 * missing. The blobs and colors are written by whichever thread runs getIcon or getTheme, and
 * getBundle carries them across to the Bundle constructor.
 */
package com.bravino.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.bravino.sdk.parsers.ThemeParser;
import com.bravino.sdk.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Question 
{
    /**
     * Dash-separated string; parseBId_CType_UType fills BId, CType and UType from its first three
     * tokens.
     */
    public String BId_CType_UType;
    public String CampaignId;
    public String QuestionId;
    public String AdvURL;
    public String clientId;
    public String QuestionText;
    public String QuestionValue;
    public String QuestionDesignId;
    public String QuestionPacketId;
    public String QuestionPacket;
    public String QuestionType;
    public String Theme;
    public String OptionType;
    public String[] Options;
    public String[] OptionTags;
    public String[] OptionTreeTags;
    public String Deal_Success_Message;
    public String CType;
    public String UType;
    public String BId;
    public String PlaceName;
    public String cfaId;
    /**
     * Number of non-null inputs among the nineteen that the value constructor checks. Options
     * count only when the list is non-empty; the context, ad size and display time are never
     * counted.
     */
    public int count = 0;
    /**
     * Image bytes stay null until a download succeeds, and a null blob is what makes
     * getIconAndThemeIfNeeded try again.
     */
    public byte[] bgBlobPort = null;
    public byte[] bgBlobLand = null;
    public byte[] iconBlob;
    public String[] bgUrl;
    /**
     * -999 marks a color not yet taken from the theme; getTheme overwrites only values that still
     * hold it.
     */
    public int bgColor = -999;
    public int questionColor = -999;
    public int answerColor = -999;
    public int Ad_Display_Time;
    public String Redirection_Url;
    public String NetworkId;
    /**
     * Starts as two zeros, and a zero in either slot makes getTheme replace the whole array with
     * the theme's button colors.
     */
    public int[] buttonColor = new int[2];
    /**
     * Set only by the value constructor. The Bundle constructor leaves this, mAdSize and
     * mBitmapLoader null.
     */
    private Context mContext;
    private String mAdSize;
    private BitmapLoader mBitmapLoader;
    
    /**
     * options and bId_cType_uType must be non-null: parseOptions calls size() on the list, and
     * StringTokenizer throws on a null string.
     */
    public Question(Context ctx ,String campaignId, String questionId, String bId_cType_uType, String advURL, String clientId, String questionText, String questionValue, String questionDesignId, String questionPacketId, String questionPacket, String questionType, String theme, String optionType, ArrayList<String> options, String deal_Success_Message, String placeName, String CF_ID, String adSize,int adDisTime, String redUrl, String networkId)
    {
    	this.mContext = ctx;
    	this.mAdSize = adSize;
        // Each non-null argument adds one, so a question with every checked value present ends
        // with count 19.
        if (campaignId != null) ++count;
        if (questionId != null) ++count;
        if (bId_cType_uType != null) ++count;
        if (advURL != null) ++count;
        if (clientId != null) ++count;
        if (questionText != null) ++count;
        if (questionValue != null) ++count;
        if (questionDesignId != null) ++count;
        if (questionPacketId != null) ++count;
        if (questionPacket != null) ++count;
        if (questionType != null) ++count;
        if (theme != null) ++count;
        if (optionType != null) ++count;
        if (options != null && !options.isEmpty()) ++count;
        if (deal_Success_Message != null) ++count;
        if (placeName != null) ++count;
        if (CF_ID != null) ++count;
        if (redUrl != null) ++count;
        if (networkId != null) ++count;
        
        this.CampaignId = campaignId;
        this.QuestionId = questionId;
        this.BId_CType_UType = bId_cType_uType;
        this.AdvURL = advURL;
        this.clientId = clientId;
        this.QuestionText = questionText;
        this.QuestionValue = questionValue;
        this.QuestionDesignId = questionDesignId;
        this.QuestionPacketId = questionPacketId;
        this.QuestionPacket = questionPacket;
        this.QuestionType = questionType;
        this.Theme = theme;
        this.OptionType = optionType;
        this.Deal_Success_Message = deal_Success_Message;
        this.PlaceName = placeName;
        this.cfaId = CF_ID;
        this.Ad_Display_Time = adDisTime;
        this.Redirection_Url = redUrl;
        this.NetworkId = networkId;

        // Runs after the fields are assigned; both parsers fill fields that the loader thread may
        // read as soon as it starts.
        parseOptions(options);
        parseBId_CType_UType(bId_cType_uType);

        // Starts a non-daemon looper thread and posts message 0, so the icon and theme downloads
        // begin off the caller's thread as soon as the question exists. The thread quits after
        // that load, or when getIconAndThemeIfNeeded takes it over.
        HandlerThread thread = new HandlerThread("BitmapLoader", Process.THREAD_PRIORITY_DEFAULT);
		thread.setDaemon(false);
		thread.start();
		mBitmapLoader = new BitmapLoader(thread.getLooper());
		mBitmapLoader.sendEmptyMessage(0);
    }
    
    private void parseBId_CType_UType(String bId_cType_uType)
    {
        // StringTokenizer skips empty tokens. So "12-WI-3" gives BId "12", CType "WI", UType "3",
        // but "12--3" gives CType "3" and leaves UType null. Tokens after the third are dropped.
        StringTokenizer st = new StringTokenizer(bId_cType_uType, "-");

        String token = null;
        int i = 0;
        while (st.hasMoreTokens())
        {
            token = st.nextToken();
            if (i == 0)
            {
                BId = token;
            }
            else if (i == 1)
            {
                CType = token;
            }
            else if (i == 2)
            {
                UType = token;
            }
            i++;
        }
    }

    private void parseOptions(ArrayList<String> options)
    {
        // All three arrays have one slot per option, so index x refers to the same option in each.
        Options = new String[options.size()];
        OptionTags = new String[options.size()];
        OptionTreeTags = new String[options.size()];

        for (int x = 0; x < options.size(); x++)
        {
            // The parts are split at each "###", keeping empty ones. So "Yes###t1###tr" gives
            // "Yes", "t1", "tr", while "Yes######tr" gives an empty tag and tree tag "tr". Missing
            // parts become "".
            String[] st = options.get(x).split("###", -1);

            String option = "";
            String optionTag = "";
            String optionTreeTag = "";

            if (st.length > 0)
            {
                option = st[0];
            }
            if (st.length > 1)
            {
                optionTag = st[1];
            }
            if (st.length > 2)
            {
                optionTreeTag = st[2];
            }

            Options[x] = option;
            OptionTags[x] = optionTag;
            OptionTreeTags[x] = optionTreeTag;
        }
    }

    @Override
    public String toString()
    {
        // A single space stands in when Options is null or empty.
        String optionsStr = " ";

        if (Options != null)
        {
            // Joins the options with commas and no spaces: {"Yes","No"} gives "Yes,No".
            if (Options.length > 1)
            {
                optionsStr = Options[0];
                for(int x = 1; x < Options.length; x++)
                {
                    optionsStr = optionsStr + "," + Options[x];
                }
            }
            else if (Options.length == 1)
                optionsStr = Options[0];
        }

        String question = "CampaignId=" + CampaignId + ";" + "QuestionId=" + QuestionId + ";" + "BId_CType_UType=" + BId_CType_UType + ";" + "AdvURL=" + AdvURL + ";" + "clientId=" + clientId + ";" + "QuestionText=" + QuestionText + ";" + "QuestionValue=" + QuestionValue + ";" + "QuestionDesignId=" + QuestionDesignId + ";" + "QuestionPacketId=" + QuestionPacketId + ";" + "QuestionPacket=" + QuestionPacket + ";" + "QuestionType=" + QuestionType + ";" + "Theme=" + Theme + ";" + "OptionType=" + OptionType + ";" + "Options=" + optionsStr + ";" + "Deal_Success_Message=" + Deal_Success_Message + ";" + "PlaceName=" + PlaceName + ";" + "CfaId=" + cfaId + ";" + "count=" + count + ";" + "Ad_Display_Time=" + Ad_Display_Time + ";" + "Redirection_Url=" + Redirection_Url + ";" + "NetworkId=" + NetworkId;
        return question;
    }

    /**
     * Removing message 0 keeps a load that has not yet started from running. A load already under
     * way on the loader thread still finishes, and it may write the same fields this thread is
     * about to check.
     */
    public void getIconAndThemeIfNeeded(Context ctx)
    {
        if (mBitmapLoader != null) {
            mBitmapLoader.removeMessages(0);
            // The loader thread quits itself, after any load it is running.
            mBitmapLoader.post(new Runnable() {
                public void run() {
                    // The Runnable runs on the loader's looper, so myLooper() returns that looper
                    // and not the caller's.
                    Looper.myLooper().quit();
                }
            });
        }
        if(iconBlob == null) {
            getIcon();
        }
        // The theme is reloaded if either orientation is missing. For questions whose images
        // getTheme skips, both blobs stay null and each call repeats the theme parse.
        if(bgBlobLand == null || bgBlobPort == null) {
            getTheme(ctx);
        }
    }

    private void getIcon() {
        if(iconBlob == null) {
            Bitmap iconBmp = null;
            if(this.AdvURL != null) {
                iconBmp = BitmapUtils.getBitmapFromURL(this.AdvURL);
            }
            if(iconBmp != null) {
                iconBlob = BitmapUtils.getBlobFromBitmap(iconBmp);
                iconBmp.recycle();
                iconBmp = null;
            }
        }
    }

    private void getTheme(Context ctx) {
        // bgUrl index 0 feeds the portrait blob and index 1 feeds the landscape blob, both chosen
        // for mAdSize.
        ThemeParser thParser = new ThemeParser(this.Theme);
        bgUrl = thParser.getBestBackgroundUrl(ctx, mAdSize);

        // Images are skipped only when QuestionType is "W" and CType is "WI". Type "W" with CType
        // "TX", or a null type, still downloads. Colors below are read in either case.
        if (this.QuestionType == null || !this.QuestionType.equals("W") || !"WI".equals(this.CType))
        {
            if(bgBlobPort == null)
            {
                Bitmap bgBmp1 = null;

                if (bgUrl != null) {
                    // A portrait URL that is null or the literal text "null" is not fetched, and
                    // bgBlobPort stays null.
                    if ((bgUrl[0] != null) && (!bgUrl[0].equals("null"))) {
                        bgBmp1 = BitmapUtils.getBitmapFromURL(bgUrl[0]);
                    }
                }

                if(bgBmp1 != null) {
                    bgBlobPort = BitmapUtils.getBlobFromBitmap(bgBmp1);
                    bgBmp1.recycle();
                    bgBmp1 = null;
                }
            }


            if(bgBlobLand == null) {
                Bitmap iconBmp = null;
                if(bgUrl != null) {
                    iconBmp = BitmapUtils.getBitmapFromURL(bgUrl[1]);
                }

                if(iconBmp != null) {
                    bgBlobLand = BitmapUtils.getBlobFromBitmap(iconBmp);
                    iconBmp.recycle();
                    iconBmp = null;
                }
            }
        }
        // Only sentinel values are filled, so colors restored from a Bundle or loaded earlier are
        // kept.
        if(bgColor == -999) bgColor = thParser.getBgColor();
        if(questionColor == -999) questionColor = thParser.getQuestionColor();
        if(answerColor == -999) answerColor = thParser.getAnswerColor();
        // The whole array is replaced, so a single zero entry also discards the other, non-zero
        // color.
        if(buttonColor[0] == 0 || buttonColor[1] == 0) buttonColor = thParser.getButtonColor();
    }

    /**
     * Handles the single message 0 posted by the constructor: it loads the icon, then the theme
     * using the constructor's context, and then quits its own looper so the thread ends.
     */
    class BitmapLoader extends Handler {
    	
		public BitmapLoader(Looper looper) {
			super(looper);
		}
		
    	public void handleMessage(Message msg) {
    		getIcon();
    		getTheme(mContext);
    		getLooper().quit();
    	}
    }
    
    /**
     * The keys match those the Bundle constructor reads. BId, CType and UType are not stored
     * because they are rebuilt from BId_CType_UType. The context, ad size and bgUrl are not
     * carried over.
     */
    public Bundle getBundle()
    {
        Bundle qBundle = new Bundle();
        qBundle.putString("CampaignId",CampaignId );
        qBundle.putString("QuestionId",QuestionId );
        qBundle.putString("BId_CType_UType",BId_CType_UType );
        qBundle.putString("AdvURL",AdvURL );
        qBundle.putString("clientId",clientId );
        qBundle.putString("QuestionText",QuestionText );
        qBundle.putString("QuestionValue",QuestionValue );
        qBundle.putString("QuestionDesignId",QuestionDesignId );
        qBundle.putString("QuestionPacketId",QuestionPacketId );
        qBundle.putString("QuestionPacket",QuestionPacket );
        qBundle.putString("QuestionType",QuestionType );
        qBundle.putString("Theme",Theme );
        qBundle.putString("OptionType",OptionType );
        qBundle.putStringArray("Options",Options );
        qBundle.putStringArray("OptionTags",OptionTags );
        qBundle.putStringArray("OptionTreeTags",OptionTreeTags );
        qBundle.putString("Deal_Success_Message",Deal_Success_Message );
        qBundle.putString("PlaceName",PlaceName );
        qBundle.putString("CfaId",cfaId );
        qBundle.putInt("count",count);
        qBundle.putByteArray("bgBlobPort",bgBlobPort);
        qBundle.putByteArray("bgBlobLand",bgBlobLand);
        qBundle.putByteArray("iconBlob",iconBlob);
        qBundle.putInt("bgColor",bgColor);
        qBundle.putInt("questionColor",questionColor);
        qBundle.putInt("answerColor",answerColor);
        qBundle.putIntArray("buttonColor",buttonColor);
        qBundle.putInt("Ad_Display_Time",Ad_Display_Time);
        qBundle.putString("Redirection_Url",Redirection_Url);
        qBundle.putString("NetworkId",NetworkId);
        return qBundle;
    }
    
    /**
     * Starts no loader thread, so images come only from the Bundle or from a later
     * getIconAndThemeIfNeeded call. Bundle.getInt returns 0 for an absent key, so a missing color
     * becomes 0 rather than the -999 sentinel.
     */
    public Question (Bundle questionBundle)
    {
        this.CampaignId = questionBundle.getString("CampaignId");
        this.QuestionId = questionBundle.getString("QuestionId");
        this.BId_CType_UType = questionBundle.getString("BId_CType_UType");
        this.AdvURL = questionBundle.getString("AdvURL");
        this.clientId = questionBundle.getString("clientId");
        this.QuestionText = questionBundle.getString("QuestionText");
        this.QuestionValue = questionBundle.getString("QuestionValue");

        this.QuestionDesignId = questionBundle.getString("QuestionDesignId");
        this.QuestionPacketId = questionBundle.getString("QuestionPacketId");
        this.QuestionPacket = questionBundle.getString("QuestionPacket");
        this.QuestionType = questionBundle.getString("QuestionType");
        this.Theme = questionBundle.getString("Theme");

        this.OptionType = questionBundle.getString("OptionType");
        this.Options = questionBundle.getStringArray("Options");
        this.OptionTags = questionBundle.getStringArray("OptionTags");
        this.OptionTreeTags = questionBundle.getStringArray("OptionTreeTags");
        this.Deal_Success_Message = questionBundle.getString("Deal_Success_Message");
        this.PlaceName = questionBundle.getString("PlaceName");
        this.cfaId = questionBundle.getString("CfaId");
        this.count = questionBundle.getInt("count");
        this.bgBlobPort = questionBundle.getByteArray("bgBlobPort");
        this.bgBlobLand = questionBundle.getByteArray("bgBlobLand");
        this.iconBlob = questionBundle.getByteArray("iconBlob");
        this.bgColor = questionBundle.getInt("bgColor");
        this.questionColor = questionBundle.getInt("questionColor");
        this.answerColor = questionBundle.getInt("answerColor");
        this.buttonColor = questionBundle.getIntArray("buttonColor");
        this.Ad_Display_Time = questionBundle.getInt("Ad_Display_Time");
        this.Redirection_Url = questionBundle.getString("Redirection_Url");
        this.NetworkId = questionBundle.getString("NetworkId");

        // BId_CType_UType must be present in the Bundle, because the tokenizer throws on null.
        parseBId_CType_UType(BId_CType_UType);
    }
}
