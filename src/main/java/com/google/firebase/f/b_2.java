package com.google.firebase.f;

import android.content.Context;

import com.google.firebase.components.n;

public class b_2 implements c_2 {

    private d_2 a;

    b_2(Context applicationContext){
        a = d_2.a(applicationContext);
    }

  @Override
  public c_2.a_2 a(String sdkName) {
      // Both checks use the same timestamp, so the per-SDK and global results refer to one moment.
      long heartBeatTime = System.currentTimeMillis();
      boolean shouldSendSDKHeartBeat = a.a(sdkName, heartBeatTime);
      boolean shouldSendGlobalHeartBeat = a.a(heartBeatTime);
      // Both true gives COMBINED, one true gives GLOBAL or SDK, neither gives NONE.
      if(shouldSendSDKHeartBeat && shouldSendGlobalHeartBeat){
          return c_2.a_2.COMBINED;
      }
      else if(shouldSendGlobalHeartBeat){
        return c_2.a_2.GLOBAL;
      }
      else if(shouldSendSDKHeartBeat){
          return c_2.a_2.SDK;
      }
      else{
        return c_2.a_2.NONE;
      }
  }

  /**
   * Registers this class as the c_2 component, which is built from the container's Context.
   */
  public static com.google.firebase.components.d_2<c_2> a() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(c_2.class);
    builder.a(n.b(Context.class));
    builder.a(container -> new b_2(container.a(Context.class)));
    return builder.a();
  }


}
