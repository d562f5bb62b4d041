/*
 * Builds Firebase components by hand in a ComponentRuntime with no registrars, so only the listed
 * components exist. The Runnable::run executor runs their work on the calling thread. The heart
 * beat component needs a Context, supplied here as the Robolectric application. The user agent
 * publisher joins the versions of every LibraryVersionComponent with entries from the global
 * registrar.
 */
package com.seldelin.metrorestfree;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.StoredHeartBeatInfo;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionUserAgentPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {

    @Test
    public void heartBeatIsCombinedFirstThenNoneThenSdkForANewSdk() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class), StoredHeartBeatInfo.component());
        // The calls are checked in order: the first query for an SDK reports COMBINED, and a
        // repeat for the same SDK reports NONE. A different SDK name still reports SDK, so the
        // assertions pin a per-SDK beat apart from the combined one.
        HeartBeatInfo heartBeat = runtime.get(HeartBeatInfo.class);
        assertEquals(HeartBeatInfo.HeartBeat.COMBINED, heartBeat.getHeartBeatCode("fire-metro"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, heartBeat.getHeartBeatCode("fire-metro"));
        assertEquals(HeartBeatInfo.HeartBeat.SDK, heartBeat.getHeartBeatCode("fire-tram"));
    }

    @Test
    public void userAgentJoinsTheVersionsThenTheRegisteredOnes() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                LibraryVersionComponent.create("metro", "1.0"), LibraryVersionComponent.create("tram", "2.1"), LibraryVersionUserAgentPublisher.component());
        UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
        // The user agent is a space-separated list of name/version pairs. Comparing sets leaves
        // their order unchecked, while the split with limit -1 keeps empty pieces, so a count of 2
        // also rules out stray spaces.
        assertEquals(new HashSet<>(Arrays.asList("metro/1.0", "tram/2.1")),
                new HashSet<>(Arrays.asList(publisher.getUserAgent().split(" "))));
        assertEquals(2, publisher.getUserAgent().split(" ", -1).length);

        // A version registered globally after the publisher was built still appears, and it is
        // appended after the component versions.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("sub", "3");
        String agent = publisher.getUserAgent();
        assertEquals(3, agent.split(" ", -1).length);
        assertEquals(" sub/3", agent.substring(agent.lastIndexOf(' ')));
    }
}
