package social;

import android.content.Context;
import android.provider.Settings;

import com.prinero.treadmill.bean.MemberInfo;

import java.util.UUID;

/**
 * Stand-in for the QQ, WeChat and Weibo sign-in services, which are not rebuilt. It signs the
 * user in on the named platform at once, without network, and hands back that platform's user:
 * the id comes from the platform name and this device's identity, so it is the same each time.
 */
public class SocialSignIn {

	public static MemberInfo signIn(Context context, String platform) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (device == null) {
			device = context.getPackageName();
		}
		String id = UUID.nameUUIDFromBytes((platform + "/" + device).getBytes()).toString();
		MemberInfo info = new MemberInfo();
		info.setId(id);
		info.setNick(platform + "用户" + id.substring(0, 6));
		info.setSex("男");
		info.setAvatar("platform://" + platform + "/" + id + ".png");
		return info;
	}
}
