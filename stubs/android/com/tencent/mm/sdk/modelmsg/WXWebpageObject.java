// Stand-in for the WeChat SDK's WXWebpageObject (share, not rebuilt here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
