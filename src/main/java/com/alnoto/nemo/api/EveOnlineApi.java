package com.alnoto.nemo.api;

/**
 * 在线铃声接口: MusicApi 加上联通铃音盒订购
 */
public interface EveOnlineApi extends MusicApi {

    public boolean orderRingBox(String toneBoxId, String token);
}
