/*
 * Decides which heartbeat kind to report for an SDK by asking the storage, at one shared
 * timestamp, whether that SDK's heartbeat and the global heartbeat are due. It also registers
 * itself as the HeartBeatInfo component, built from the container's Context.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class StoredHeartBeatInfo implements HeartBeatInfo {

    private HeartBeatInfoStorage storage;

    StoredHeartBeatInfo(Context applicationContext){
        storage = HeartBeatInfoStorage.getInstance(applicationContext);
    }

  @Override
  public HeartBeatInfo.HeartBeat getHeartBeatCode(String sdkName) {
      long heartBeatTime = System.currentTimeMillis();
      // Both storage checks run before any branching, so each is asked on every call whatever the
      // other answers.
      boolean shouldSendSDKHeartBeat = storage.shouldSendSdkHeartBeat(sdkName, heartBeatTime);
      boolean shouldSendGlobalHeartBeat = storage.shouldSendGlobalHeartBeat(heartBeatTime);
      // Both due gives COMBINED, only global gives GLOBAL, only the SDK gives SDK, and neither
      // gives NONE.
      if(shouldSendSDKHeartBeat && shouldSendGlobalHeartBeat){
          return HeartBeatInfo.HeartBeat.COMBINED;
      }
      else if(shouldSendGlobalHeartBeat){
        return HeartBeatInfo.HeartBeat.GLOBAL;
      }
      else if(shouldSendSDKHeartBeat){
          return HeartBeatInfo.HeartBeat.SDK;
      }
      else{
        return HeartBeatInfo.HeartBeat.NONE;
      }
  }

  /**
   * Registers this class as the HeartBeatInfo component, which is built from the container's Context.
   */
  public static Component<HeartBeatInfo> component() {
    Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(container -> new StoredHeartBeatInfo(container.get(Context.class)));
    return builder.build();
  }


}
