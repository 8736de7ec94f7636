/*
 * Lets the user choose one membership and pay for it. buy reads the checked radio button, maps it
 * to a UserInfo role code and calls PayService.pay with that code. Only a true result stores the
 * role through setVIPLevel and closes the screen. With no button checked, or with a false result,
 * the screen stays open and shows a message in vResult.
 */
package cn.galvalix.tuoguang.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.UserInfo;

import com.umeng.analytics.MobclickAgent;

import pay.PayService;

/**
 * 开通会员: pick one of the memberships UserInfo knows and buy it. The role is granted only when
 * the billing service answers paid; the callers re-read UserInfo in their onResume.
 */
public class ChargeActivity extends Activity {
	private static final String TAG = "ChargeActivity";

	private RadioGroup vRoles = null;
	private TextView vResult = null;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				ChargeActivity.this.finish();
				break;
			case R.id.charge_buy:
				buy();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_layout);
		initView();
	}

	private void initView() {
		vRoles = (RadioGroup) findViewById(R.id.charge_roles);
		vResult = (TextView) findViewById(R.id.charge_result);
		findViewById(R.id.back).setOnClickListener(clickListener);
		findViewById(R.id.charge_buy).setOnClickListener(clickListener);
	}

	/**
	 * The role code of the checked button, or null when none is checked.
	 */
	private String getCheckedRole() {
		// Each radio id maps to one role code. An id not listed here, or -1 when nothing is
		// checked, yields null.
		switch (vRoles.getCheckedRadioButtonId()) {
		case R.id.charge_plv:
			return UserInfo.PLV; // 铂金会员
		case R.id.charge_mdv:
			return UserInfo.MDV; // 钻石会员（男）
		case R.id.charge_fdv:
			return UserInfo.FDV; // 钻石会员（女）
		case R.id.charge_dpl:
			return UserInfo.DPL; // 尊贵私信
		case R.id.charge_mpg:
			return UserInfo.MPG; // 大师指点
		default:
			return null;
		}
	}

	private void buy() {
		String role = getCheckedRole();
		if (role == null) {
			vResult.setText(R.string.charge_choose);
			return;
		}
		// pay returns its answer directly, so the role is granted in the same call. A false answer
		// leaves UserInfo unchanged.
		if (PayService.pay(this, role)) {
			UserInfo.getInstance().setVIPLevel(role);
			// Finishing returns to the caller, whose onResume then sees the new level.
			finish();
		} else {
			// 支付未完成: nothing is granted.
			vResult.setText(R.string.charge_unpaid);
			Toast.makeText(this, R.string.charge_unpaid, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
