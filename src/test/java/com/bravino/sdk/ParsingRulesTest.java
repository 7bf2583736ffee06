package com.bravino.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.bravino.example.ExampleRunner;
import com.bravino.sdk.parsers.ThemeParser;
import com.bravino.sdk.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules that turn the server's themes and texts into what an ad shows. */
@RunWith(ExampleRunner.class)
public class ParsingRulesTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void aPhoneBannerTakesThePhoneBackgroundsWhateverStringHoldsItsType() {
		String theme = "0,0,0$0,0,0$0,0,0$null$sdPort$sdLand$tabSdPort$tabSdLand$hdPort$hdLand$tabHdPort$tabHdLand";
		// The type as it comes back from a saved state: equal text, another String.
		String[] urls = new ThemeParser(theme).getBestBackgroundUrl(mContext, new String("R"));
		assertArrayEquals(new String[] { "hdPort", "hdLand" }, urls);
	}

	@Test
	public void aWebQuestionWithoutAContentTypeStillTakesItsThemeColours() {
		Question question = new Question(mContext, "1", "q1", "12", null, "77", "Web ad", null, null, null, null, "W",
				"255,0,0$0,0,255$0,0,0$null$null$null", null, new ArrayList<String>(), null, null, null, "R", -1, null, null);
		question.getIconAndThemeIfNeeded(mContext);
		assertEquals(Color.RED, question.bgColor);
		assertEquals(Color.BLUE, question.questionColor);
	}

	@Test
	public void aCharacterSplitAcrossTwoReadsStaysWhole() {
		// The two bytes of the last character fall on either side of the first 1024-byte read.
		byte[] bytes = ("a".repeat(1023) + "\u00e9").getBytes();
		assertEquals(new String(bytes), StringUtils.InputStreamToString(new ByteArrayInputStream(bytes)));
	}
}
