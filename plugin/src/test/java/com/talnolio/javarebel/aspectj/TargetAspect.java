/*
 * Around advice on Target.greet appends an exclamation mark, and Woven.is spots weaving by this
 * class's name in the bytes.
 */
package com.talnolio.javarebel.aspectj;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class TargetAspect {

    @Around("execution(String com.talnolio.javarebel.aspectj.Target.greet())")
    public Object shout(ProceedingJoinPoint pjp) throws Throwable {
        return pjp.proceed() + "!";
    }
}
