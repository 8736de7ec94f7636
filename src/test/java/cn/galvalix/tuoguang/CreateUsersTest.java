/*
 * Exercises two bulk jobs. CreateUser registers numbered test accounts one after another.
 * LoadingActivity, when isCreateUser is set, reads a user list file from external storage and
 * writes one pipe-separated line per accepted entry. Both run off the test thread, so the tests
 * poll with waitUntil, which also pumps the looper and the services the jobs start.
 */
package cn.galvalix.tuoguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The test-account maker and the batch chart maker. */
public class CreateUsersTest extends JobTestBase {

	@Test
	public void accountMakerRegistersNumberedAccountsOneAfterAnother() {
		// The maker runs its own chain. Nothing here waits on it except the polls below.
		new CreateUser(app).start();
		// account 2 starts only when account 1's chain (login, chat, info, chart, modifySubInfo) ended
		waitUntil("account 2 registered", () -> server.subCodeOf("13300000002") != null);
		assertNotNull(server.subCodeOf("13300000001"));
		// a second maker starts again at account 1, which the server refuses
		new CreateUser(app).start();
		waitUntil("the refusal", () -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// end the chain within this test: without the server the step in flight fails, nothing follows
		server.stop();
		// Spends a fixed second pumping the looper while the step in flight fails, so it ends
		// inside this test and does not spill into the next.
		long end = System.currentTimeMillis() + 1000;
		waitUntil("the step in flight", () -> System.currentTimeMillis() > end);
	}

	/**
	 * Gives an empty list while the job has not yet made the file, so the poll can start before
	 * the output exists.
	 */
	private static List<String> lines(File f) {
		try {
			return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void batchChartMakerWritesOneLinePerUser() throws Exception {
		// Creates the directory only if it is missing, and `made` records that, so the finally
		// block removes only what this test created.
		File dir = new File("/mnt/sdcard");
		boolean made = !dir.isDirectory() && dir.mkdirs();
		File in = new File(dir, "tgg_users.txt"), out = new File(dir, "new_users.txt");
		// Removes output left by an earlier run, so the line count starts from zero.
		out.delete();
		// lines outside 1901..2100 or with no date are passed over, the last one too
		Files.write(in.toPath(), ("张三,0,1990/05/12 08:30:00\n老人,0,1850/01/01 10:00:00\n李四,1,1985/11/03 23:10:00\n"
				+ "王五,0,2000/01/01 00:10:00\n无名,1,不详\n").getBytes(StandardCharsets.UTF_8));
		LoadingActivity.isCreateUser = true;
		try {
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			loading.findViewById(R.id.login_wechat).performClick();
			waitUntil("three output lines", () -> lines(out).size() == 3);
			// After three lines appear, waits two more seconds to show that no fourth line
			// follows.
			long end = System.currentTimeMillis() + 2000;
			waitUntil("a while", () -> System.currentTimeMillis() > end);
			assertEquals(3, lines(out).size());
			assertEquals("王五", lines(out).get(2).split("\\|")[0]);
			// Fields: name, gender as text, date as given, eight characters of pillars, then two
			// JSON objects.
			String[] first = lines(out).get(0).split("\\|"), second = lines(out).get(1).split("\\|");
			assertEquals("张三", first[0]);
			assertEquals("男", first[1]);
			assertEquals("1990/05/12 08:30:00", first[2]);
			// 1990/05/12 08:30 is 庚午年 辛巳月 丁丑日 甲辰时
			assertEquals("庚午辛巳丁丑甲辰", first[3]);
			assertEquals(6, second.length);
			assertEquals("李四", second[0]);
			assertEquals("女", second[1]);
			// Only the first four characters of the second pillars are pinned. The rest is checked
			// by length alone.
			assertTrue(second[3], second[3].startsWith("乙丑丙戌") && second[3].length() == 8);
			for (String[] line : new String[][] { first, second }) {
				assertTrue(new JSONObject(line[4]).has("xtMingMainStars"));
				assertTrue(new JSONObject(line[5]).has("male"));
			}
		} finally {
			LoadingActivity.isCreateUser = false;
			in.delete();
			out.delete();
			if (made) {
				dir.delete();
			}
		}
	}
}
