package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class b_2 implements HeartBeatInfo {

    private HeartBeatInfoStorage a;

    b_2(Context applicationContext){
        a = HeartBeatInfoStorage.getInstance(applicationContext);
    }

  @Override
  public HeartBeatInfo.HeartBeat getHeartBeatCode(String sdkName) {
      // Both checks use the same timestamp, so the per-SDK and global results refer to one moment.
      long heartBeatTime = System.currentTimeMillis();
      boolean shouldSendSDKHeartBeat = a.shouldSendSdkHeartBeat(sdkName, heartBeatTime);
      boolean shouldSendGlobalHeartBeat = a.shouldSendGlobalHeartBeat(heartBeatTime);
      // Both true gives COMBINED, one true gives GLOBAL or SDK, neither gives NONE.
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
  public static Component<HeartBeatInfo> a() {
    Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(container -> new b_2(container.get(Context.class)));
    return builder.build();
  }


}
