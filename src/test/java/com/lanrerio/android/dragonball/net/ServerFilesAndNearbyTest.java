/*
 * Calls ConnectionProxy directly against the test servers. One test uploads a voice file and
 * downloads it back, whole, under a second name with a resumed range, and under a missing path.
 * The other registers golfers at growing distances and checks that the nearby-users query sorts
 * them nearest first, pages them by ten and reports a distance and total.
 */
package com.lanrerio.android.dragonball.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.bean.net.NearByContactResponse;
import com.lanrerio.android.dragonball.bean.net.NearByRequest;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import host.Host;

public class ServerFilesAndNearbyTest extends AppTest {
	private static final String GOLF = "http://203.0.113.10/golf/";

	@Test
	public void uploadedFileComesBackWholeUnderBothNamesAndResumesWithRange() throws Exception {
		// A fixed seed gives the same 20000 bytes on every run, so a failure can be reproduced.
		byte[] sent = new byte[20000];
		new Random(4).nextBytes(sent);
		File voice = new File(host.app().getCacheDir(), "voice.amr");
		Files.write(voice.toPath(), sent);
		MultipartBitmapRequest request = new MultipartBitmapRequest();
		// The upload is made as a freshly registered golfer, whose id the form needs.
		request.setData("userid", Host.golfer("13600000010", "pw", "Qin", 22.54, 114.06));
		request.setData("params", "");
		request.setData("type", "A");
		request.setData("uploadFile", voice);
		ConnectionResponse reply = ConnectionProxy.httpUpdateData(0, null, GOLF + "interface/uploadOneFileInterface",
				request, MultipartBitmapResponse.class);
		// The server answers with the stored file's path, relative to the golf base URL.
		String path = ((MultipartBitmapResponse) reply.getRecevicedObject()).path;

		File got = new File(host.app().getCacheDir(), "got");
		assertTrue(ConnectionProxy.httpGetFile(GOLF + path, got.getPath(), null, false));
		assertArrayEquals(sent, Files.readAllBytes(got.toPath()));
		// Cutting the local copy to its first 7000 bytes and resuming with append must fetch only
		// the rest; the _m name must serve the same bytes.
		Files.write(got.toPath(), Arrays.copyOf(sent, 7000));
		assertTrue(ConnectionProxy.httpGetFile(GOLF + path.replace(".amr", "_m.amr"), got.getPath(), null, true));
		assertArrayEquals(sent, Files.readAllBytes(got.toPath()));
		// A path the server does not have returns false rather than throwing.
		assertFalse(ConnectionProxy.httpGetFile(GOLF + path + "x", got.getPath() + "2", null, false));
	}

	@Test
	public void nearbyUsersComeBackNearestFirstAndPaged() throws Exception {
		// Golfer n0 stands 0.002 degrees of latitude north of the query point and each next one
		// 0.002 further, up to n10 at 0.022.
		for (int i = 10; i >= 0; i--) {
			Host.golfer("136000001" + (10 + i), "pw", "n" + i, 45 + 0.002 * (i + 1), 10);
		}
		// With ten rows a page, page 1 holds n0 to n9 and page 2 starts with n10.
		NearByContactResponse first = nearby(1), second = nearby(2);
		List<String> names = new ArrayList<String>();
		for (ContactInfo row : first.rows) {
			names.add(row.nickname);
		}
		assertEquals(Arrays.asList("n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9"), names);
		// 0.002 degrees of latitude is about 222 m, since one degree is about 111.2 km, and the
		// server reports that rounded to whole metres.
		assertEquals("222m", first.rows.get(0).distance);
		assertEquals("n10", second.rows.get(0).nickname);
		// The total counts every match, not one page, so both pages report the same figure; it can
		// exceed 11 when other users stand nearby.
		assertEquals(first.total, second.total);
		assertTrue(first.total >= 11);
	}

	private NearByContactResponse nearby(int page) {
		// Asks for users around longitude 10, latitude 45, the point the golfers were placed from.
		ConnectionResponse reply = ConnectionProxy.httpRequest(0, null, GOLF + "interface/getBearbyInterface",
				new JsonConnectionAdapter<NearByContactResponse>(new NearByRequest(NearByRequest.NearByType.USER, 10, 45,
						page), NearByContactResponse.class), false);
		return (NearByContactResponse) reply.getRecevicedObject();
	}
}
