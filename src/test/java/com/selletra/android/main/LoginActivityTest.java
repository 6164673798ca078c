package com.selletra.android.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import com.selletra.android.AppTestBase;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void aTapSignsInRegistersAndOpensTheMainScreen() {
		Intent main = signIn();
		assertEquals(SelletraController.class.getName(), main.getComponent().getClassName());
	}
}
