package example;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

// Woven at load time: every greeting ends with an exclamation mark.
@Aspect
public class ShoutAspect {

    @Around("execution(String example.Greeter.greet(String))")
    public Object shout(ProceedingJoinPoint pjp) throws Throwable {
        return pjp.proceed() + "!";
    }
}
