/*
 * Demo activity that initializes the NorvofenUnity SDK in onCreate and shows a row of four buttons
 * that call its login, pay, init-log and quit entry points.
 */
package com.norvofen.union.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvofen.union.GameMainActivity;
import com.norvofen.union.NorvofenUnity;

public class CoreTestActivity extends GameMainActivity {
	/**
	 * Next init-log type to send; the button sends types 1 through 7, one per click, and then
	 * stops.
	 */
	private int initLogType = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initView, so the SDK is set up before any button can call into it.
        NorvofenUnity.init(this, true, true, "");
        
        initView();
    }
    
    /**
     * The LinearLayout keeps its default horizontal orientation, so the buttons appear side by
     * side in the order in which they are added at the end.
     */
    public void initView() {
    	LinearLayout ll = new LinearLayout(this);
    	setContentView(ll);
    	
    	Button loginBtn = new Button(this);
    	loginBtn.setText("登录");
        loginBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                NorvofenUnity.login();
            }
        });
        
        
        
        
        Button payBtn = new Button(this);
    	payBtn.setText("计费");
        payBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// Sample order in the brace key=value form that is passed straight to
            	// NorvofenUnity.pay.
            	String orderParams = "{LtInstantId=222, MoneyAmount=1000, ProductDescript=商品描述, LtReserve=元宝100, "
            			+ "RoleLevel=5, ProductId=5, LtAppId=5, RoleId=1024514841, RoleName=游戏角色名, LtInstantAlias=天下归心, "
            			+ "AppExt2=备注2, LtJoyId=1024514841, AppName=应用名称, ProductName=商品名称, AppExt1=备注1}";
            	NorvofenUnity.pay(orderParams);
            }
        });
        
        
        Button initLogBtn = new Button(this);
        initLogBtn.setText("333333333");
        initLogBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// After type 7 has been sent the counter is 8, so every further click only shows a
            	// toast and sends nothing.
            	if (initLogType>7) {
            		Toast.makeText(CoreTestActivity.this, "呵呵哒", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	// Sends the counter as a string, for example "1" on the first click, with this
            	// activity as the context.
            	NorvofenUnity.addInitLog(CoreTestActivity.this, initLogType+"");
            	initLogType++;
            }
        });
        
        Button quitBtn = new Button(this);
    	quitBtn.setText("退出");
        quitBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	NorvofenUnity.quit();
            }
        });
        
        
        
        ll.addView(loginBtn);
        ll.addView(payBtn);
        ll.addView(initLogBtn);
        ll.addView(quitBtn);
		
	}
}
