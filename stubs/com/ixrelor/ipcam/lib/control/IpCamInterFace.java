/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the one global listener of
 * IpCamManager. Called on the session's background thread ("ipcam-<did>").
 */
package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

public interface IpCamInterFace {
    void onCmdIn(P2p_Action_Response response);

    void onCmdOut(P2p_Action_Response response);

    void onConnect(P2p_Action_Response response);

    void onVideo(P2p_Action_Response response);

    void onLanSearch(ArrayList list);
}
