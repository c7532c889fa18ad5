package com.obnelia.categorizer.AppDetailsWithRetrofit;

// Mediator of the unused retrofit lookup branch; Utils.mbUseJSoup selects the JSoup branch instead.
public class AppDetailsRetrofitMediator
{
}
