/*
 * Jackson Converter that produces a UserResponse from a User by delegating entirely to
 * UserMapper.toResponse, with User and UserResponse declared as the input and output types.
 */
package de.solretec.teamversion.edge.common.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import de.solretec.teamversion.edge.controller.rest.response.UserResponse;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserToUserResponseConverter implements Converter<User, UserResponse> {

    private static final Logger log = LoggerFactory.getLogger(UserToUserResponseConverter.class);

    @Override
    public UserResponse convert(User value) {
        // No null check is done here, so the result for a null User is whatever
        // UserMapper.toResponse returns or throws.
        return UserMapper.toResponse(value);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(User.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(UserResponse.class);
    }
}
